/*
 * Turns two system broadcasts on the child phone into request messages for the parents. A
 * low-battery broadcast becomes one BatteryLowImpl message. A provider change becomes two
 * messages, one for the location mode and one for the mock-location mode. Every message is sent to
 * each registered parent's push ID, and any other action builds nothing and sends nothing.
 * Exceptions are printed and swallowed, so the receiver itself never throws.
 */
package com.zallarix.mychildren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * On the child: a low battery (BatteryLowImpl) and a change of the location providers
 * (CheckLocationModeImpl, CheckMockLocationModeImpl) go to every parent, whose processors decide
 * which states raise an alert.
 */
public class PhoneStateReceiver extends BroadcastReceiver implements Constants {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String childrenID = Util.getDeviceID(context);
			ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
			if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
				// The battery broadcast is sticky: registering no receiver returns the last one.
				Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("PROCESSOR", "BatteryLowImpl");
				jsonObject.put("CHILDREN_ID", childrenID);
				// The level is scaled to a percent, so level 45 on scale 50 gives 45 * 100 / 50 =
				// 90. Integer division truncates, and the scale defaults to 100 when it is absent.
				jsonObject.put("BATTERY_LEVEL", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
				// A FULL status also reports BATTERY_CHARGING as true.
				jsonObject.put("BATTERY_CHARGING", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
				messages.add(jsonObject);
			}
			else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
				JSONObject locationMode = new JSONObject();
				locationMode.put("PROCESSOR", "CheckLocationModeImpl");
				locationMode.put("CHILDREN_ID", childrenID);
				locationMode.put("BELOW_KITKAT", Build.VERSION.SDK_INT < BUILD_VERSION_CODES_KITKAT);
				// Both modes are sent as strings through String.valueOf, whatever type getMode
				// returns.
				locationMode.put("LOCATION_MODE", String.valueOf(LocationUtil.LocationMode.getMode(context)));
				messages.add(locationMode);

				JSONObject mockLocationMode = new JSONObject();
				mockLocationMode.put("PROCESSOR", "CheckMockLocationModeImpl");
				mockLocationMode.put("CHILDREN_ID", childrenID);
				mockLocationMode.put("MOCK_LOCATION_MODE", String.valueOf(LocationUtil.MockLocationMode.getMode(context)));
				messages.add(mockLocationMode);
			}

			for (JSONObject message : messages) {
				// The parent list is read again for each message, and there is one send per
				// message per parent, so two parents and a provider change give four sends.
				for (MyChildren.Parent parent : Helper.getParentList(context)) {
					GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "REQUEST_MESSAGE", message.toString(), parent.pushRegistrationID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
