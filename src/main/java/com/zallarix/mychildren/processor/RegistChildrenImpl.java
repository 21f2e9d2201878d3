package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.zallarix.mychildren.Constants;

import org.json.JSONObject;

/**
 * On the parent: a child opened the registration link (SMS or KakaoTalk) and sent its push ID. The
 * waiting RegistChildrenActivity gets it by broadcast; the user then checks the number the child shows.
 */
public class RegistChildrenImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);

		Intent intent = new Intent(ACTION_REGIST_CHILDREN);
		intent.putExtra("CHILDREN_PUSH_REGISTRATION_ID", payload.getString("CHILDREN_PUSH_REGISTRATION_ID"));
		context.sendBroadcast(intent);
	}
}
