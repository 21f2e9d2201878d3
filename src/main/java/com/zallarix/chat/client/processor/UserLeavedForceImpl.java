/*
 * Applies the completed forced removal of a user. For a locally stored room, it stores a system
 * notice naming the removed user, deletes that user from the JSON member map, and broadcasts the
 * event inside the app.
 */
package com.zallarix.chat.client.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.processor.ProcessorInf;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

import java.util.Locale;

public class UserLeavedForceImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		JSONObject requestJSONObject	= new JSONObject(requestJSONString);
		String roomID					= requestJSONObject.getString("ROOM_ID");
		String leaveForceUserID			= requestJSONObject.getString("LEAVE_FORCE_USER_ID");
		String leaveForcePushRegistrationID = requestJSONObject.getString("LEAVE_FORCE_PUSH_REGISTRATION_ID");
		String leaveForceNickName		= requestJSONObject.getString("LEAVE_FORCE_NICK_NAME");
		
		ChatRoom chatRoom		= Helper.getChatRoom(context, roomID);
		if (chatRoom != null)
		{
			String text			= String.format((Locale) null, context.getString(R.string.chat_room_leaved_user_force_format), leaveForceNickName);
			// The notice is written before the member update. If the member text fails to parse,
			// the notice stays stored, but the removal and the broadcast are skipped.
			Helper.addMessage(context, roomID, chatRoom.openerUserID, chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name());
			
			String memberJSONString = Util.IsNull(chatRoom.member, "{}").toString();
			JSONObject memberJSONObject = new JSONObject(memberJSONString);
			// A removed user who is missing from the map causes no write.
			if (memberJSONObject.has(leaveForceUserID))
			{
				memberJSONObject.remove(leaveForceUserID);
				Helper.setChatRoomMember(context, roomID, memberJSONObject.toString());
			}
			
			Intent intent				= new Intent("android.intent.action.chat.user_leaved_force");
			intent.putExtra("ROOM_ID", roomID);
			// The removed user's fields are sent under the plain USER_* keys, matching the extras
			// of the ordinary leave broadcast, so receivers can read both the same way.
			intent.putExtra("USER_ID", leaveForceUserID);
			intent.putExtra("USER_PUSH_REGISTRATION_ID", leaveForcePushRegistrationID);
			intent.putExtra("USER_NICK_NAME", leaveForceNickName);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
