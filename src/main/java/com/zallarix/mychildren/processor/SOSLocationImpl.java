package com.zallarix.mychildren.processor;

import android.content.Context;
import android.location.Location;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.util.LocationUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On the phone that sent an SOS or an I'm here: a family member asks where it is now
 * (SOSActivity's tracking, RegistZoneActivity's PERSON mode). The answer is the best location, or
 * -1 values when there is none.
 */
public class SOSLocationImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		final Context appContext = context.getApplicationContext();
		JSONObject payload = new JSONObject(inputData);
		final long messageID = payload.getLong("MESSAGE_ID");
		final String requesterPushRegistrationID = payload.getString("REQUESTER_PUSH_REGISTRATION_ID");

		NotificationCenter.notify(appContext, NotificationCenter.TYPE.SOS_LOCATION
			, appContext.getString(R.string.sos_location_notify)
			, appContext.getString(R.string.sos_location_notify)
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

	private static void response(final Context context, final long messageID, final String requesterPushRegistrationID, final Location location) {
		// Delivery goes over the network, so not on the thread that reports the location.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", locationResponse(messageID, location), requesterPushRegistrationID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The answer's location: its time and place, or -1 values when there is none.
	 */
	static JSONObject locationResponse(long messageID, Location location) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("MESSAGE_ID", messageID);
		jsonObject.put("REGIST_TIME_MILLIS", location != null ? location.getTime() : -1);
		jsonObject.put("LATITUDE", location != null ? location.getLatitude() : -1);
		jsonObject.put("LONGITUDE", location != null ? location.getLongitude() : -1);
		jsonObject.put("ALTITUDE", location != null ? location.getAltitude() : -1);
		jsonObject.put("ACCURACY", location != null ? location.getAccuracy() : -1);
		return jsonObject;
	}
}
