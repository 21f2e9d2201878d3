/*
 * Handles the reply to a chat-room refresh request. Delivery failure and timeout each post a toast
 * runnable to the root view; otherwise the RESULT in the reply JSON picks the branch. NO_ROOM
 * sends the close-room broadcast and toasts the message, any other non-OK result only toasts, and
 * OK forwards RESULT_MESSAGE to receivers as an ordered broadcast.
 */
package com.zallarix.chat.client;

import android.content.Intent;
import android.widget.Toast;

import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

/**
 * Result handler that, on OK, broadcasts the returned room data. It has no silent mode and no
 * chained listener.
 */
class RefreshChatRoomResponseListener implements PushRequester.OnPushResponseListener {

	   private final CommonActivity commonActivity;
	   /**
	    * Used only to name the room in the close-room broadcast on NO_ROOM.
	    */
	   private final String roomID;

	   RefreshChatRoomResponseListener(CommonActivity commonActivity, String roomID) {
	      this.commonActivity = commonActivity;
	      this.roomID = roomID;
	   }

	@Override
	public void onPushResponse(boolean isDelivery, boolean isTimeOut, String value) {
		JSONObject jsonObject = null;
		// Delivery failure is checked before timeout, so a reply flagged both ways shows only the
		// fail-delivery toast.
		if (!isDelivery) {
			this.commonActivity.getRootView().post(new RefreshChatRoomFailDeliveryRunnable(this, this.commonActivity));
		} else if (isTimeOut) {
			this.commonActivity.getRootView().post(new RefreshChatRoomNoResponseRunnable(this, this.commonActivity));
		} else {
			try {
				jsonObject = new JSONObject(value);
				// An unknown RESULT name or a missing key throws and is only logged, so no
				// broadcast is sent.
				Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
				String resultMessage = jsonObject.getString("RESULT_MESSAGE");
				if (result == Protocol.Result.NO_ROOM) {
					Client.sendCloseRoomBroadcast(this.commonActivity, roomID);
				}

				if (result != Protocol.Result.OK) {
					this.commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
				} else {
					// On OK, RESULT_MESSAGE carries the room payload rather than text. It is sent
					// as the CHAT_ROOM extra of an ordered broadcast limited to this app's package.
					Intent chatRoomIntent = new Intent("android.intent.action.chat.chat_room");
					chatRoomIntent.setPackage(this.commonActivity.getPackageName());
					chatRoomIntent.putExtra("CHAT_ROOM", resultMessage);
					// The null permission means receivers need no permission to get it; ordered
					// delivery hands the intent to them one at a time by priority.
					this.commonActivity.sendOrderedBroadcast(chatRoomIntent, null);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

	}
}
