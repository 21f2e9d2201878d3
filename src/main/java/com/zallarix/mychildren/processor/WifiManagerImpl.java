/*
 * Carries out a parent's Wi-Fi command on the child phone. The current status is read first. A SET
 * replaces that status with the requested one, applies it and shows an on or off notification,
 * while any other COMMAND only shows a general notification. In both cases the status goes back to
 * the requester's push ID as an enum name, with the request's MESSAGE_ID.
 */
package com.zallarix.mychildren.processor;

import android.content.Context;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.util.LocationUtil;

import org.json.JSONObject;

/**
 * On the child: a parent asks (COMMAND "GET") or sets (COMMAND "SET", WIFI_ENABLED) the Wi-Fi.
 * The reply's WIFI_STATUS is the LocationUtil.Wifi.Status name.
 */
public class WifiManagerImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);

		// For GET, or for any COMMAND other than SET, this status read here is the one that gets
		// reported.
		LocationUtil.Wifi.Status status = LocationUtil.Wifi.getWifiStatus(context);
		if ("SET".equals(payload.getString("COMMAND"))) {
			// Wi-Fi turns on or off a moment later, so the answer is the status asked for.
			status = payload.getBoolean("WIFI_ENABLED") ? LocationUtil.Wifi.Status.ON : LocationUtil.Wifi.Status.OFF;
			LocationUtil.Wifi.setWifi(context, status);

			// One string resource fills both the title and the text of the notification.
			int message = status == LocationUtil.Wifi.Status.ON ? R.string.notify_wifi_on : R.string.notify_wifi_off;
			NotificationCenter.notify(context, status == LocationUtil.Wifi.Status.ON ? NotificationCenter.TYPE.WIFI_ON : NotificationCenter.TYPE.WIFI_OFF
				, context.getString(message)
				, context.getString(message)
				, false);
		} else {
			NotificationCenter.notify(context, NotificationCenter.TYPE.WIFI_MANAGER
				, context.getString(R.string.notify_wifi_manager)
				, context.getString(R.string.notify_wifi_manager)
				, false);
		}

		JSONObject responseMessage = new JSONObject();
		responseMessage.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		responseMessage.put("WIFI_STATUS", status.name());

		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", responseMessage, payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
	}
}
