/*
 * Sends a forced-leave request for one member whose identity and reason were fixed when the
 * listener was built. On click it fills a JSON object with a timestamp ID, the processor class
 * name, the command, the room, the opener's identity and the target's identity and reason. It then
 * hands the text to PushRequester's progress request aimed at the server.
 * UserLeaveForceConfirmResponseListener receives the reply and, on OK, dismisses the dialog and
 * finishes the activity.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.view.View;

import com.zallarix.chat.Protocol;
import com.zallarix.chat.server.processor.UserLeaveForceImpl;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

/**
 * Confirm handler that forces one fixed member out of a room by sending a USER_LEAVE_FORCE request
 * to the server's push registration ID, with a progress indicator.
 */
class UserLeaveForceConfirmClickListener implements View.OnClickListener {

	   private final String roomID;
	   /**
	    * The opener fields describe the user making the request and fill the USER_* keys.
	    */
	   private final String openerUserID;
	   private final String openerPushRegistrationID;
	   private final String openerNickName;
	   /**
	    * The leaveForce fields describe the member being removed and fill the LEAVE_FORCE_* keys;
	    * they are captured at construction and never change.
	    */
	   private final String leaveForceUserID;
	   private final String leaveForcePushRegistrationID;
	   private final String leaveForceNickName;
	   /**
	    * Fixed at construction, unlike the dialog-list variant, which reads an edit text on click.
	    */
	   private final String leaveForceReason;
	   private final CommonActivity commonActivity;
	   /**
	    * Destination passed to requestWithProgress; it does not appear in the JSON itself.
	    */
	   private final String serverPushRegistrationID;
	   /**
	    * Not read in onClick; it is only forwarded to the response listener so that it can be
	    * dismissed on OK.
	    */
	   private final AlertDialog alertDialog;

	   UserLeaveForceConfirmClickListener(String roomID, String openerUserID, String openerPushRegistrationID, String openerNickName, String leaveForceUserID, String leaveForcePushRegistrationID, String leaveForceNickName, String leaveForceReason, CommonActivity commonActivity, String serverPushRegistrationID, AlertDialog alertDialog) {
	      this.roomID = roomID;
	      this.openerUserID = openerUserID;
	      this.openerPushRegistrationID = openerPushRegistrationID;
	      this.openerNickName = openerNickName;
	      this.leaveForceUserID = leaveForceUserID;
	      this.leaveForcePushRegistrationID = leaveForcePushRegistrationID;
	      this.leaveForceNickName = leaveForceNickName;
	      this.leaveForceReason = leaveForceReason;
	      this.commonActivity = commonActivity;
	      this.serverPushRegistrationID = serverPushRegistrationID;
	      this.alertDialog = alertDialog;
	   }

	   @Override
	   public void onClick(View view) {
	      // The timestamp is both MESSAGE_ID and the request ID given to requestWithProgress, so
	      // two clicks in the same millisecond share one ID.
	      long messageID = System.currentTimeMillis();
	      JSONObject jsonObject = new JSONObject();

	      try {
	         jsonObject.put("MESSAGE_ID", messageID);
	         // The receiving side is named by this class's canonical name, so moving or renaming
	         // UserLeaveForceImpl changes what is sent.
	         jsonObject.put("PROCESSOR", UserLeaveForceImpl.class.getCanonicalName());
	         jsonObject.put("COMMAND", Protocol.Command.USER_LEAVE_FORCE);
	         // ROOM_ID is also kept in the response listener, which uses it for the close-room
	         // broadcast on NO_ROOM.
	         jsonObject.put("ROOM_ID", this.roomID);
	         jsonObject.put("USER_ID", this.openerUserID);
	         jsonObject.put("USER_PUSH_REGISTRATION_ID", this.openerPushRegistrationID);
	         jsonObject.put("USER_NICK_NAME", this.openerNickName);
	         jsonObject.put("LEAVE_FORCE_USER_ID", this.leaveForceUserID);
	         jsonObject.put("LEAVE_FORCE_PUSH_REGISTRATION_ID", this.leaveForcePushRegistrationID);
	         jsonObject.put("LEAVE_FORCE_NICK_NAME", this.leaveForceNickName);
	         jsonObject.put("LEAVE_FORCE_REASON", this.leaveForceReason);
	         // The opener is the requester, so this repeats USER_PUSH_REGISTRATION_ID.
	         jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", this.openerPushRegistrationID);
	      } catch (Exception exception) {
	         // If a put throws, the keys after it are not added and the object built so far is
	         // still sent.
	         ;
	      }

	      String value = jsonObject.toString();
	      // The trailing null is passed through unchanged.
	      PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", value, this.commonActivity, this.commonActivity.commonHandler, this.serverPushRegistrationID, new UserLeaveForceConfirmResponseListener(this, this.commonActivity, this.roomID, this.alertDialog), null);
	   }
	}
