/*
 * Handles the reply to a leave request. Unless silent, failed delivery and timeout post toast
 * runnables to the root view. Otherwise the reply is parsed for RESULT and RESULT_MESSAGE: NO_ROOM
 * sends the local close-room broadcast, and a non-OK result is toasted when not silent. The
 * chained listener then always receives the original arguments.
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
class UserLeaveResponseListener implements PushRequester.OnPushResponseListener {

	   /**
	    * True suppresses every toast; the broadcast and the chained call still happen.
	    */
	   private final boolean silent;
	   private final CommonActivity commonActivity;
	   private final String roomID;
	   private final PushRequester.OnPushResponseListener onPushResponseListener;

	   UserLeaveResponseListener(boolean silent, CommonActivity commonActivity, String roomID, PushRequester.OnPushResponseListener onPushResponseListener) {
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
			this.commonActivity.getRootView().post(new UserLeaveFailDeliveryRunnable(this, this.commonActivity));
		} else {
			// Reached only when delivery succeeded or silent is set; the nesting works the same as
			// a flat else-if chain.
			if (isTimeOut && !this.silent) {
				this.commonActivity.getRootView().post(new UserLeaveNoResponseRunnable(this, this.commonActivity));
			} else {
				try {
					jsonObject = new JSONObject(value);
					// valueOf throws for a name outside Protocol.Result and getString throws for a
					// missing key; both land in the catch.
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
		}

		// Runs on every path, so the chained listener must check isDelivery and isTimeOut itself
		// rather than assume this one succeeded.
		if (this.onPushResponseListener != null) {
			this.onPushResponseListener.onPushResponse(isDelivery, isTimeOut, value);
		}

	}
}
