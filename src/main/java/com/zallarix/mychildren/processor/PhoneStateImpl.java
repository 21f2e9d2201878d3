package com.zallarix.mychildren.processor;

import android.app.KeyguardManager;
import android.content.Context;

import com.altato.mychildren.GCMIntentService;
import com.altato.mychildren.R;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.util.LocationUtil;

import org.json.JSONObject;

/**
 * On the child: a parent asks for the phone's status. The reply holds one value per
 * PhoneStateItem.TYPE row (WIFI, LOCK_SCREEN, MOCK_LOCATION, LOCATION_MODE).
 */
public class PhoneStateImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);

		NotificationCenter.notify(context, NotificationCenter.TYPE.PHONE_STATE
			, context.getString(R.string.notify_phone_state)
			, context.getString(R.string.notify_phone_state)
			, false);

		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		JSONObject responseMessage = new JSONObject();
		responseMessage.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		responseMessage.put("WIFI", LocationUtil.Wifi.getWifiStatus(context).name());
		// Whether the lock screen shows now.
		responseMessage.put("LOCK_SCREEN", keyguardManager.inKeyguardRestrictedInputMode() ? "ON" : "OFF");
		responseMessage.put("MOCK_LOCATION", String.valueOf(LocationUtil.MockLocationMode.getMode(context)));
		responseMessage.put("LOCATION_MODE", String.valueOf(LocationUtil.LocationMode.getMode(context)));

		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", responseMessage, payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
	}
}
