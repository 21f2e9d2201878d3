package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.SOSActivity;

import org.json.JSONObject;

/**
 * A family member sent an SOS (SOSActivity SEND_SOS): the alarm screen of RECEIVE_SOS. SOSActivity
 * is singleTop, so an SOS arriving while it shows reaches its onNewIntent.
 */
public class SOSImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		double latitude = payload.getDouble("SOS_LOCATION_LATITUDE");
		double longitude = payload.getDouble("SOS_LOCATION_LONGITUDE");

		Intent intent = new Intent(context, SOSActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("COMMAND", "RECEIVE_SOS");
		intent.putExtra("PERSON_ID", payload.getString("PERSON_ID"));
		intent.putExtra("PERSON_PUSH_REGISTRATION_ID", payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
		intent.putExtra("CHAT_NICK_NAME", payload.getString("CHAT_NICK_NAME"));
		// The screen reads the place as float extras; -1 is an SOS without a place.
		intent.putExtra("SOS_LOCATION_LATITUDE", (float) latitude);
		intent.putExtra("SOS_LOCATION_LONGITUDE", (float) longitude);
		intent.putExtra("SOS_LOCATION_ALTITUDE", (float) payload.getDouble("SOS_LOCATION_ALTITUDE"));
		intent.putExtra("SOS_LOCATION_ACCURACY", (float) payload.getDouble("SOS_LOCATION_ACCURACY"));
		intent.putExtra("SOS_LOCATION_TIME", payload.getLong("SOS_LOCATION_TIME"));
		intent.putExtra("SOS_PHONE_NUMBER", payload.getString("SOS_PHONE_NUMBER"));
		intent.putExtra("SOS_TIME", payload.getLong("SOS_TIME"));
		intent.putExtra("SOS_ADDRESS", ImHereImpl.address(context, latitude, longitude));

		context.startActivity(intent);
	}
}
