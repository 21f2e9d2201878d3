/*
 * Records a user's entry into a locally stored room. It adds a system entry notice, inserts the
 * user into the room's JSON member map keyed by user ID, then broadcasts the event inside the app.
 * Unknown rooms are skipped.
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

public class UserEntranceFinishImpl implements Constants, ProcessorInf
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
			String text			= String.format((Locale) null, context.getString(R.string.chat_room_entrance_user_format), userNickName);
			Helper.addMessage(context, roomID, chatRoom.openerUserID, chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name());
			
			JSONObject userJSONObject	= new JSONObject();
			userJSONObject.put("USER_ID", userID);
			userJSONObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			userJSONObject.put("USER_NICK_NAME", userNickName);
			// Util.IsNull is given "{}" as the fallback for the stored member text.
			String memberJSONString 	= Util.IsNull(chatRoom.member, "{}").toString();
			// If the member text fails to parse, the notice is already stored, but the member
			// update and the broadcast never happen.
			JSONObject memberJSONObject	= new JSONObject(memberJSONString);
			// put replaces any entry already under the same user ID, so a repeated entrance keeps
			// a single entry holding the latest push ID and nick name. For example, a map holding
			// u1 plus an entrance by u2 gives two keys.
			memberJSONObject.put(userID, userJSONObject);
			Helper.setChatRoomMember(context, roomID, memberJSONObject.toString());
			
			Intent intent		= new Intent("android.intent.action.chat.user_entrance");
			intent.putExtra("ROOM_ID", roomID);
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			intent.putExtra("USER_NICK_NAME", userNickName);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
