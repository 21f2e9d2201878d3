package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

/**
 * A parent (RegistZoneActivity) adds a GPS zone to this child phone: NAME, ADDRESS and the rectangle
 * MIN_LATITUDE, MAX_LATITUDE, MIN_LONGITUDE, MAX_LONGITUDE. The reply carries all its zones as
 * ZONE_LIST (InquiryZoneListImpl.getZoneList).
 */
public class RegistZoneImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		String name = payload.getString("NAME");

		// The zone ID is made on the phone that keeps the zones. An empty wifi_id makes a GPS zone,
		// the kind the location services check.
		Helper.addZone(context
			, Long.toString(System.currentTimeMillis())
			, Util.getDeviceID(context)
			, ""
			, name
			, payload.getString("ADDRESS")
			, payload.getString("MIN_LATITUDE")
			, payload.getString("MAX_LATITUDE")
			, payload.getString("MIN_LONGITUDE")
			, payload.getString("MAX_LONGITUDE")
		);

		// The location service (re)started here registers the geofences with the new zone.
		context.sendBroadcast(new Intent(ACTION_SERVICE_RESTART));

		String message = context.getString(R.string.notify_regist_zone, name);
		NotificationCenter.notify(context, NotificationCenter.TYPE.REGIST_ZONE, message, message, false);

		JSONObject responseMessage = new JSONObject();
		responseMessage.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		responseMessage.put("ZONE_LIST", InquiryZoneListImpl.getZoneList(context));

		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", responseMessage, payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
	}
}
