package com.zallarix.mychildren.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.MemoActivity;

import org.json.JSONObject;

/**
 * A memo came (MemoActivity.sendMemo): opens MemoActivity RECEIVE_MEMO with it and tells the sender
 * it arrived.
 */
public class MemoImpl implements Constants, ProcessorInf {

	@Override
	public void process(Context context, String inputData) throws Exception {
		JSONObject payload = new JSONObject(inputData);

		Intent memoIntent = new Intent(context, MemoActivity.class);
		memoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		memoIntent.putExtra("COMMAND", "RECEIVE_MEMO");
		memoIntent.putExtra("PERSON_ID", payload.getString("PERSON_ID"));
		memoIntent.putExtra("CHAT_NICK_NAME", payload.getString("CHAT_NICK_NAME"));
		memoIntent.putExtra("MEMO_CONTENT_TYPE", payload.getString("MEMO_CONTENT_TYPE"));
		memoIntent.putExtra("MEMO_CONTENT_LENGTH", payload.getLong("MEMO_CONTENT_LENGTH"));
		memoIntent.putExtra("MEMO_CONTENT_URI", payload.getString("MEMO_CONTENT_URI"));
		context.startActivity(memoIntent);

		JSONObject responseObject = new JSONObject();
		responseObject.put("MESSAGE_ID", payload.getLong("MESSAGE_ID"));
		GCMIntentService.deliveryMessage(context, "" + System.currentTimeMillis(), "RESPONSE_MESSAGE", responseObject,
				payload.getString("REQUESTER_PUSH_REGISTRATION_ID"));
	}
}
