/*
 * Builds and sends a USER_LEAVE_FORCE request when the dialog's confirm button is clicked. The
 * target member is read from userList at the list view's checked position and the reason from the
 * edit text, together with the caller's identity, the room and the class name of the server-side
 * processor. The JSON text goes out through PushRequester with a progress indicator, and
 * UserLeaveForceResponseListener handles the reply, dismissing the dialog on OK.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.server.processor.UserLeaveForceImpl;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Confirm handler for a dialog listing members. It forces out the checked member with the typed
 * reason and sends the request to the server's push registration ID.
 */
class UserLeaveForceClickListener implements View.OnClickListener {

			/**
			 * Supplies the checked row, and is handed to the response listener, which dismisses it
			 * on OK.
			 */
			private final AlertDialog alertDialog;
			private final String roomID;
			private final String userID;
			private final String userPushRegistrationID;
			private final String userNickName;
			private final ArrayList userList;
			/**
			 * Read at click time, so the reason is whatever is typed when the button is pressed,
			 * possibly empty.
			 */
			private final EditText edtUserLeaveForce;
			private final CommonActivity commonActivity;
			/**
			 * Destination of the request; the caller's own registration ID travels only inside the
			 * JSON.
			 */
			private final String serverPushRegistrationID;

			UserLeaveForceClickListener(AlertDialog alertDialog, String roomID, String userID, String userPushRegistrationID, String userNickName, ArrayList userList, EditText edtUserLeaveForce, CommonActivity commonActivity, String serverPushRegistrationID) {
				this.alertDialog = alertDialog;
				this.roomID = roomID;
				this.userID = userID;
				this.userPushRegistrationID = userPushRegistrationID;
				this.userNickName = userNickName;
				this.userList = userList;
				this.edtUserLeaveForce = edtUserLeaveForce;
				this.commonActivity = commonActivity;
				this.serverPushRegistrationID = serverPushRegistrationID;
			}

			@Override
			public void onClick(View view) {
				// With no row checked this is ListView.INVALID_POSITION (-1). The get below then
				// throws into the empty catch, and the request goes out without the LEAVE_FORCE
				// fields or reason.
				int currItemIndex = this.alertDialog.getListView().getCheckedItemPosition();
				// The timestamp is both MESSAGE_ID and the request ID, so two clicks in the same
				// millisecond share one ID.
				long messageID = System.currentTimeMillis();
				JSONObject jsonObject = new JSONObject();

				try {
					jsonObject.put("MESSAGE_ID", messageID);
					// The processor field carries UserLeaveForceImpl's canonical name as a plain
					// string; renaming or moving that class changes the value sent.
					jsonObject.put("PROCESSOR", UserLeaveForceImpl.class.getCanonicalName());
					jsonObject.put("COMMAND", Protocol.Command.USER_LEAVE_FORCE);
					jsonObject.put("ROOM_ID", this.roomID);
					jsonObject.put("USER_ID", this.userID);
					jsonObject.put("USER_PUSH_REGISTRATION_ID", this.userPushRegistrationID);
					jsonObject.put("USER_NICK_NAME", this.userNickName);
					// Rule: userList must hold ChatRoom.Member objects in the same order as the
					// dialog's list rows, or the wrong member is named.
					jsonObject.put("LEAVE_FORCE_USER_ID", ((ChatRoom.Member)this.userList.get(currItemIndex)).userID);
					jsonObject.put("LEAVE_FORCE_PUSH_REGISTRATION_ID", ((ChatRoom.Member)this.userList.get(currItemIndex)).userPushRegistrationID);
					jsonObject.put("LEAVE_FORCE_NICK_NAME", ((ChatRoom.Member)this.userList.get(currItemIndex)).userNickName);
					jsonObject.put("LEAVE_FORCE_REASON", this.edtUserLeaveForce.getText().toString());
					// The caller is the requester, so this repeats USER_PUSH_REGISTRATION_ID.
					jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", this.userPushRegistrationID);
				} catch (Exception exception) {
					// If a put or get throws, the keys after it are skipped and the partial object
					// is still sent.
					;
				}

				// toString produces the compact JSON text that travels as the request body.
				String value = jsonObject.toString();
				// messageID doubles as the request ID, and the activity's commonHandler is passed
				// along with it; the reply reaches a new UserLeaveForceResponseListener built with
				// the same room and dialog.
				PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", value, this.commonActivity, this.commonActivity.commonHandler, this.serverPushRegistrationID, new UserLeaveForceResponseListener(this, this.commonActivity, this.roomID, this.alertDialog), null);
			}
		}
