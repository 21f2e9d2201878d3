/*
 * Handles the answer to a close-room push request. A failed delivery or a timeout queues a toast
 * runnable on the root view, and a real answer is parsed as JSON with RESULT and RESULT_MESSAGE
 * keys. NO_ROOM triggers a local close-room broadcast through Client, and any other non-OK result
 * is toasted with the server's message. The silent flag suppresses every toast but not the
 * broadcast or the chained call, which always follows.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

/**
 * Reports the outcome of a push request unless silent, then always hands the same arguments to the
 * chained listener, if one was given.
 */
class CloseRoomResultListener implements PushRequester.OnPushResponseListener {

	   /**
	    * When true, this listener shows no toast of any kind.
	    */
	   private final boolean silent;
	   private final CommonActivity commonActivity;
	   private final String roomID;
	   /**
	    * Optional next listener; null means the chain stops here.
	    */
	   private final PushRequester.OnPushResponseListener onPushResponseListener;

	   CloseRoomResultListener(boolean silent, CommonActivity commonActivity, String roomID, PushRequester.OnPushResponseListener onPushResponseListener) {
	      this.silent = silent;
	      this.commonActivity = commonActivity;
	      this.roomID = roomID;
	      this.onPushResponseListener = onPushResponseListener;
	   }

	@Override
	public void onPushResponse(boolean isDelivery, boolean isTimeOut, String value) {
		JSONObject jsonObject = null;
		// When silent, a failed or timed-out delivery skips the toast and falls through to
		// parsing; a value that fails to parse is only logged.
		if (!isDelivery && !this.silent) {
			this.commonActivity.getRootView().post(new CloseRoomFailDeliveryRunnable(this, this.commonActivity));
		} else if (isTimeOut && !this.silent) {
			this.commonActivity.getRootView().post(new CloseRoomNoResponseRunnable(this, this.commonActivity));
		} else {
			try {
				// value must be a JSON object string; null or other text throws into the catch
				// below.
				jsonObject = new JSONObject(value);
				Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
				String resultMessage = jsonObject.getString("RESULT_MESSAGE");
				// NO_ROOM closes the room locally even when silent.
				if (result == Protocol.Result.NO_ROOM) {
					Client.sendCloseRoomBroadcast(this.commonActivity, roomID);
				}

				if (result != Protocol.Result.OK && !this.silent) {
					this.commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		// This runs on every path, so the chained listener must check isDelivery and isTimeOut
		// itself.
		if (this.onPushResponseListener != null) {
			this.onPushResponseListener.onPushResponse(isDelivery, isTimeOut, value);
		}

	}
}
