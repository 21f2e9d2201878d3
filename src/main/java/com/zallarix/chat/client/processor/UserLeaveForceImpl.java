/*
 * Relays a forced-leave request for a locally stored room to receivers inside the app. It adds the
 * room's stored title, server push ID and opener details to the request fields. It adds no message
 * and changes no stored member list.
 */
package com.zallarix.chat.client.processor;

import android.content.Context;
import android.content.Intent;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.processor.ProcessorInf;

import org.json.JSONObject;

public class UserLeaveForceImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		JSONObject requestJSONObject		= new JSONObject(requestJSONString);
		String roomID						= requestJSONObject.getString("ROOM_ID");
		String userID						= requestJSONObject.getString("USER_ID");
		String userPushRegistrationID		= requestJSONObject.getString("USER_PUSH_REGISTRATION_ID");
		String userNickName					= requestJSONObject.getString("USER_NICK_NAME");
		String leaveForceUserID				= requestJSONObject.getString("LEAVE_FORCE_USER_ID");
		String leaveForcePushRegistrationID	= requestJSONObject.getString("LEAVE_FORCE_PUSH_REGISTRATION_ID");
		String leaveForceNickName			= requestJSONObject.getString("LEAVE_FORCE_NICK_NAME");
		// All eight fields are read before the lookup, so a missing key throws even when the room
		// is not stored.
		String leaveForceReason				= requestJSONObject.getString("LEAVE_FORCE_REASON");
		
		ChatRoom chatRoom		= Helper.getChatRoom(context, roomID);
		if (chatRoom != null)
		{
			Intent intent				= new Intent("android.intent.action.chat.user_leave_force");
			intent.putExtra("ROOM_ID", roomID);
			// These five room values come from storage, not from the request, which carries only
			// the room ID. Whatever title is stored is sent as is.
			intent.putExtra("ROOM_TITLE", chatRoom.roomTitle);
			intent.putExtra("SERVER_PUSH_REGISTRATION_ID", chatRoom.serverPushRegistrationID);
			intent.putExtra("OPENER_USER_ID", chatRoom.openerUserID);
			intent.putExtra("OPENER_PUSH_REGISTRATION_ID", chatRoom.openerPushRegistrationID);
			intent.putExtra("OPENER_NICK_NAME", chatRoom.openerNickName);
			// Both the USER_* and LEAVE_FORCE_* sets keep their request keys. The handler for the
			// completed removal differs: it sends the removed user under the USER_* keys.
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			intent.putExtra("USER_NICK_NAME", userNickName);
			intent.putExtra("LEAVE_FORCE_USER_ID", leaveForceUserID);
			intent.putExtra("LEAVE_FORCE_PUSH_REGISTRATION_ID", leaveForcePushRegistrationID);
			intent.putExtra("LEAVE_FORCE_NICK_NAME", leaveForceNickName);
			intent.putExtra("LEAVE_FORCE_REASON", leaveForceReason);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
