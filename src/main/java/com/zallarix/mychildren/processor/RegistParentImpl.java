package com.zallarix.mychildren.processor;

import android.content.Context;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.database.Helper;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

/**
 * On the child: a parent registers this phone. The parent is stored in tbparent and gets this
 * phone's device ID back as CHILDREN_ID.
 */
public class RegistParentImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);
		String parentPushRegistrationID = payload.getString("REQUESTER_PUSH_REGISTRATION_ID");

		Helper.addParent(context, payload.getString("PARENT_ID"), parentPushRegistrationID);

		JSONObject reply = new JSONObject();
		reply.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		reply.put("CHILDREN_ID", Util.getDeviceID(context));
		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", reply, parentPushRegistrationID);
	}
}
