/*
 * Applies a user-leave event to a locally stored room. It stores a system leave notice, drops the
 * user's entry from the room's JSON member map, then broadcasts the event inside the app. Unknown
 * rooms are skipped with no write and no broadcast.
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

public class UserLeaveImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		JSONObject requestJSONObject	= new JSONObject(requestJSONString);
		String roomID					= requestJSONObject.getString("ROOM_ID");
		String userID					= requestJSONObject.getString("USER_ID");
		String userPushRegistrationID	= requestJSONObject.getString("USER_PUSH_REGISTRATION_ID");
		String userNickName				= requestJSONObject.getString("USER_NICK_NAME");
		
		ChatRoom chatRoom		= Helper.getChatRoom(context, roomID);
		if (chatRoom != null)
		{
			String text			= String.format((Locale) null, context.getString(R.string.chat_room_leave_user_format), userNickName);
			// The notice is written even when the user is not in the member map.
			Helper.addMessage(context, roomID, chatRoom.openerUserID, chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name());

			String memberJSONString = Util.IsNull(chatRoom.member, "{}").toString();
			JSONObject memberJSONObject = new JSONObject(memberJSONString);
			// Storage is rewritten only when the ID was present, so a repeated or unknown leave
			// changes no member data. For example, a map holding u1 and u2, minus u1, leaves only
			// u2.
			if (memberJSONObject.has(userID))
			{
				memberJSONObject.remove(userID);
				Helper.setChatRoomMember(context, roomID, memberJSONObject.toString());
			}
			
			Intent intent				= new Intent("android.intent.action.chat.user_leave");
			intent.putExtra("ROOM_ID", roomID);
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			intent.putExtra("USER_NICK_NAME", userNickName);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
