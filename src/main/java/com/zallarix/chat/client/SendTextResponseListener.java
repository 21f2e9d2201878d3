/*
 * Handles the reply to a send-text request. A failed delivery or a timeout posts a toast runnable;
 * a delivered reply is parsed for RESULT and RESULT_MESSAGE, where NO_ROOM triggers Client's
 * close-room broadcast and every non-OK result shows the message. There is no silent flag, so
 * every failure is reported.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

/**
 * Reports any failure of a room request, then always forwards the same arguments to the chained
 * listener, if one was given.
 */
class SendTextResponseListener implements PushRequester.OnPushResponseListener {

	   private final CommonActivity commonActivity;
	   /**
	    * Names the room to close locally when the server answers NO_ROOM.
	    */
	   private final String roomID;
	   /**
	    * Optional; when null, the method ends after its own handling.
	    */
	   private final PushRequester.OnPushResponseListener onPushResponseListener;

	   SendTextResponseListener(CommonActivity commonActivity, String roomID, PushRequester.OnPushResponseListener onPushResponseListener) {
	      this.commonActivity = commonActivity;
	      this.roomID = roomID;
	      this.onPushResponseListener = onPushResponseListener;
	   }

	@Override
	public void onPushResponse(boolean isDelivery, boolean isTimeOut, String value) {
		JSONObject jsonObject = null;
		if (!isDelivery) {
			// The toast is only queued, so the chained listener below can run before it appears.
			this.commonActivity.getRootView().post(new SendTextFailDeliveryRunnable(this, this.commonActivity));
		} else if (isTimeOut) {
			// Reached only when delivery succeeded, so a timeout never shows both toasts.
			this.commonActivity.getRootView().post(new SendTextNoResponseRunnable(this, this.commonActivity));
		} else {
			try {
				// Parse failures, including a null value or an unknown RESULT name, are caught
				// below and logged, and no toast is shown for them.
				jsonObject = new JSONObject(value);
				Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
				String resultMessage = jsonObject.getString("RESULT_MESSAGE");
				// NO_ROOM closes the room locally and still toasts, because it is not OK.
				if (result == Protocol.Result.NO_ROOM) {
					Client.sendCloseRoomBroadcast(this.commonActivity, roomID);
				}

				if (result != Protocol.Result.OK) {
					this.commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		// This runs on every path, including failed delivery, timeout and parse errors.
		if (this.onPushResponseListener != null) {
			this.onPushResponseListener.onPushResponse(isDelivery, isTimeOut, value);
		}

	}

}
