package com.zallarix.mychildren.processor;

import android.content.Context;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.database.Helper;

import org.json.JSONObject;

/**
 * A parent or a child got a new push registration ID (GCMIntentService.onRegistered) and tells the
 * other side, which stores it: REFRESH_TYPE PARENT updates tbparent, CHILDREN updates tbchildren.
 */
public class RefreshMeImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		String refreshType = payload.getString("REFRESH_TYPE");
		String pushRegistrationID = payload.getString("PUSH_REGISTRATION_ID");

		if ("PARENT".equals(refreshType)) {
			Helper.setParent(context, payload.getString("PARENT_ID"), pushRegistrationID);
		} else if ("CHILDREN".equals(refreshType)) {
			Helper.setChildren(context, payload.getString("CHILDREN_ID"), pushRegistrationID);
		}
	}
}
