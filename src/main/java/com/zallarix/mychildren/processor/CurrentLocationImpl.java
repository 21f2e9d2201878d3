package com.zallarix.mychildren.processor;

import android.content.Context;
import android.location.Location;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.LocationUtil;
import com.zallarix.mychildren.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * On the child: a parent asks where it is. The answer carries the best location and its address,
 * or -1 values when there is none. The asker's side (the request, storing the answer) is here too.
 */
public class CurrentLocationImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		final Context appContext = context.getApplicationContext();
		JSONObject payload = new JSONObject(inputData);
		final long messageID = payload.getLong("MESSAGE_ID");
		final String requesterPushRegistrationID = payload.getString("REQUESTER_PUSH_REGISTRATION_ID");

		NotificationCenter.notify(appContext, NotificationCenter.TYPE.CURRENT_LOCATION
			, appContext.getString(R.string.current_location_notify)
			, appContext.getString(R.string.current_location_notify)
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

	/**
	 * The address may come from the network, so the answer is made on its own thread.
	 */
	private static void response(final Context context, final long messageID, final String requesterPushRegistrationID, final Location location) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = SOSLocationImpl.locationResponse(messageID, location);
					jsonObject.put("ADDRESS", location != null ? Util.addressFromCoords(context, location.getLatitude(), location.getLongitude(), Locale.getDefault()) : "");

					GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", jsonObject.toString(), requesterPushRegistrationID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The request a parent sends to a child.
	 */
	public static String requestMessage(Context context, long messageID) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("MESSAGE_ID", messageID);
		jsonObject.put("PROCESSOR", "CurrentLocationImpl");
		jsonObject.put("PARENT_ID", Util.getDeviceID(context));
		jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", GCMIntentService.getRegistrationID(context));
		return jsonObject.toString();
	}

	/**
	 * Stores an answer as the child's latest location; false when the child had no location.
	 */
	public static boolean addLocationHistory(Context context, String childrenID, String responseMessage) throws JSONException {
		JSONObject jsonObject = new JSONObject(responseMessage);
		long registTimeMillis = jsonObject.getLong("REGIST_TIME_MILLIS");
		if (registTimeMillis == -1) {
			return false;
		}
		return Helper.addLocationHistory(context, MyChildren.AlarmType.NONE.name(), childrenID, "", registTimeMillis
				, (float) jsonObject.getDouble("LATITUDE"), (float) jsonObject.getDouble("LONGITUDE"), (float) jsonObject.getDouble("ALTITUDE")
				, (float) jsonObject.getDouble("ACCURACY"), jsonObject.getString("ADDRESS"), context.getString(R.string.current_location), true);
	}

	/**
	 * Asks a child without a screen (widget refresh, reservations); an answer is stored.
	 */
	public static void request(final Context context, final MyChildren myChildren, long messageID) {
		try {
			PushRequester.getDefault().request(messageID, "REQUEST_MESSAGE", requestMessage(context, messageID), context, myChildren.pushRegistrationID, new PushRequester.OnPushResponseListener() {
				@Override
				public void onPushResponse(boolean result, boolean smsFallback, String responseMessage) {
					try {
						if (result && !smsFallback) {
							addLocationHistory(context, myChildren.childrenID, responseMessage);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
