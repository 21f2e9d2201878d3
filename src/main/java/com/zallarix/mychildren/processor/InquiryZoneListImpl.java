package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Base64;
import com.zallarix.mychildren.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parent (ModifyChildrenActivity) asks this child phone for its zones. The reply carries them as
 * ZONE_LIST, which UnRegistZoneImpl and RegistZoneImpl send back the same way.
 */
public class InquiryZoneListImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);

		// The location service (re)started here registers the geofences of the zones anew.
		context.sendBroadcast(new Intent(ACTION_SERVICE_RESTART));

		NotificationCenter.notify(context, NotificationCenter.TYPE.INQUIRY_ZONE_LIST
			, context.getString(R.string.notify_inquiry_zone_list)
			, context.getString(R.string.notify_inquiry_zone_list)
			, false);

		JSONObject responseMessage = new JSONObject();
		responseMessage.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		responseMessage.put("ZONE_LIST", getZoneList(context));

		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", responseMessage, payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
	}

	/**
	 * This phone's zones (tbzone rows of its own device ID) as Base64 of the compressed JSON array
	 * [{ZI zone_id, CI children_id, WI wifi_id, N name, A address, LA1 min_latitude, LA2 max_latitude,
	 * LO1 min_longitude, LO2 max_longitude}], all strings.
	 */
	public static String getZoneList(Context context) throws Exception {
		JSONArray zoneArray = new JSONArray();
		for (MyChildren.Zone zone : Helper.getZoneList(context, Util.getDeviceID(context), "%%")) {
			JSONObject zoneObject = new JSONObject();
			zoneObject.put("ZI", zone.zoneID);
			zoneObject.put("CI", zone.childrenID);
			zoneObject.put("WI", zone.wifiID);
			zoneObject.put("N", zone.name);
			zoneObject.put("A", zone.address);
			zoneObject.put("LA1", Float.toString(zone.minLatitude));
			zoneObject.put("LA2", Float.toString(zone.maxLatitude));
			zoneObject.put("LO1", Float.toString(zone.minLongitude));
			zoneObject.put("LO2", Float.toString(zone.maxLongitude));
			zoneArray.put(zoneObject);
		}
		return Base64.encodeBytes(Util.compress(zoneArray.toString()));
	}
}
