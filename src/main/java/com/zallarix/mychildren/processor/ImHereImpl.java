package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.ImHereActivity;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

/**
 * A family member tells where it is (ImHereActivity SEND_IM_HERE): the dialog of RECEIVE_IM_HERE
 * shows the sender, its place and the address found for it.
 */
public class ImHereImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		double latitude = payload.getDouble("IM_HERE_LOCATION_LATITUDE");
		double longitude = payload.getDouble("IM_HERE_LOCATION_LONGITUDE");

		Intent intent = new Intent(context, ImHereActivity.class);
		// NEW_TASK is needed because the activity is started from a non-activity Context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("COMMAND", "RECEIVE_IM_HERE");
		intent.putExtra("PERSON_ID", payload.getString("PERSON_ID"));
		intent.putExtra("PERSON_PUSH_REGISTRATION_ID", payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
		intent.putExtra("CHAT_NICK_NAME", payload.getString("CHAT_NICK_NAME"));
		// The screen reads the place as float extras.
		intent.putExtra("IM_HERE_LOCATION_LATITUDE", (float) latitude);
		intent.putExtra("IM_HERE_LOCATION_LONGITUDE", (float) longitude);
		intent.putExtra("IM_HERE_LOCATION_ALTITUDE", (float) payload.getDouble("IM_HERE_LOCATION_ALTITUDE"));
		intent.putExtra("IM_HERE_LOCATION_ACCURACY", (float) payload.getDouble("IM_HERE_LOCATION_ACCURACY"));
		intent.putExtra("IM_HERE_LOCATION_TIME", payload.getLong("IM_HERE_LOCATION_TIME"));
		intent.putExtra("IM_HERE_PHONE_NUMBER", payload.getString("IM_HERE_PHONE_NUMBER"));
		intent.putExtra("IM_HERE_TIME", payload.getLong("IM_HERE_TIME"));
		intent.putExtra("IM_HERE_MESSAGE", payload.getString("IM_HERE_MESSAGE"));
		intent.putExtra("IM_HERE_ADDRESS", address(context, latitude, longitude));

		context.startActivity(intent);
	}

	/**
	 * The address of a place, "" when there is no place (-1) or none is found.
	 */
	static String address(Context context, double latitude, double longitude) {
		if (latitude == -1 || longitude == -1) {
			return "";
		}
		return Util.addressFromCoords(context, latitude, longitude, context.getResources().getConfiguration().locale);
	}
}
