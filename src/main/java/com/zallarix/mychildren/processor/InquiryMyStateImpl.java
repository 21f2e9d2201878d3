package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.util.LocationUtil;

import org.json.JSONObject;

/**
 * On the child: a parent asks for its state of now. The reply's STATE is the JSON MyStateAdapter
 * shows: {LOCATION_STATE:{TIME,LATITUDE,LONGITUDE,ACCURACY}, BATTERY_STATE:{BATTERY_LEVEL},
 * WIFI_STATE:{WIFI_ENABLED,SSID}}, the location -1 when there is none.
 */
public class InquiryMyStateImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		final Context appContext = context.getApplicationContext();
		JSONObject payload = new JSONObject(inputData);
		final long messageID = payload.getLong("MESSAGE_ID");
		final String requesterPushRegistrationID = payload.getString("REQUESTER_PUSH_REGISTRATION_ID");

		NotificationCenter.notify(appContext, NotificationCenter.TYPE.INQUIRY_MY_STATE
			, appContext.getString(R.string.notify_inquiry_my_state)
			, appContext.getString(R.string.notify_inquiry_my_state)
			, false);

		LocationUtil.LastLocation.getBestLocation(appContext, new LocationUtil.LastLocation.OnLastLocationListener() {
			@Override
			public void onLastLocation(Location location) {
				response(appContext, messageID, requesterPushRegistrationID, location);
			}

			@Override
			public void onFailLastLocation() {
				response(appContext, messageID, requesterPushRegistrationID, null);
			}
		});
	}

	private static void response(Context context, long messageID, String requesterPushRegistrationID, Location location) {
		try {
			JSONObject locationState = new JSONObject();
			locationState.put("TIME", System.currentTimeMillis());
			locationState.put("LATITUDE", location != null ? location.getLatitude() : -1);
			locationState.put("LONGITUDE", location != null ? location.getLongitude() : -1);
			locationState.put("ACCURACY", location != null ? location.getAccuracy() : -1);

			// The battery broadcast is sticky: registering no receiver returns the last one.
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			JSONObject batteryState = new JSONObject();
			batteryState.put("BATTERY_LEVEL", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			JSONObject wifiState = new JSONObject();
			wifiState.put("WIFI_ENABLED", wifiManager.isWifiEnabled());
			wifiState.put("SSID", wifiManager.isWifiEnabled() ? wifiManager.getConnectionInfo().getSSID() : "");

			JSONObject state = new JSONObject();
			state.put("LOCATION_STATE", locationState);
			state.put("BATTERY_STATE", batteryState);
			state.put("WIFI_STATE", wifiState);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("MESSAGE_ID", messageID);
			jsonObject.put("STATE", state.toString());
			GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", jsonObject.toString(), requesterPushRegistrationID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
