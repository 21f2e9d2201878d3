/*
 * Copies a zone alarm's intent extras into one ZoneAlarmImpl message tagged with this phone's
 * device ID. The same string is pushed to every registered parent. Exceptions are printed and
 * swallowed.
 */
package com.zallarix.mychildren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

/**
 * On the child: a zone ENTER or LEAVE (ACTION_ZONE_ALARM of the location services) goes to every
 * parent as ZoneAlarmImpl.
 */
public class ZoneAlarmReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("PROCESSOR", "ZoneAlarmImpl");
			jsonObject.put("CHILDREN_ID", Util.getDeviceID(context));
			jsonObject.put("ALARM_TYPE", intent.getStringExtra("ALARM_TYPE"));
			jsonObject.put("ZONE_ID", intent.getStringExtra("ZONE_ID"));
			// Numeric extras that are absent default to -1, and that value is sent as it is.
			jsonObject.put("REGIST_TIME_MILLIS", intent.getLongExtra("REGIST_TIME_MILLIS", -1));
			// Float extras are widened to double in the JSON, and ZoneAlarmImpl narrows them back
			// to float.
			jsonObject.put("LATITUDE", intent.getFloatExtra("LATITUDE", -1));
			jsonObject.put("LONGITUDE", intent.getFloatExtra("LONGITUDE", -1));
			jsonObject.put("ALTITUDE", intent.getFloatExtra("ALTITUDE", -1));
			jsonObject.put("ACCURACY", intent.getFloatExtra("ACCURACY", -1));
			jsonObject.put("ADDRESS", intent.getStringExtra("ADDRESS"));
			jsonObject.put("ZONE_DESCRIPTION", intent.getStringExtra("ZONE_DESCRIPTION"));
			// The message is serialized once, outside the loop, so every parent receives an
			// identical payload.
			String zoneAlarmMessage = jsonObject.toString();

			for (MyChildren.Parent parent : Helper.getParentList(context)) {
				// Each send gets its own ID string from the current millis, so two sends in the
				// same millisecond can get equal IDs.
				GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "REQUEST_MESSAGE", zoneAlarmMessage, parent.pushRegistrationID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
