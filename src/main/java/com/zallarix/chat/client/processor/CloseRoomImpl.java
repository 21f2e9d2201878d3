/*
 * Handles a room-closed event received as a JSON string. If the room is stored locally, it records
 * a system notice, marks the room closed, then re-broadcasts every request field to receivers
 * inside this app. All nine fields are read first, so a missing key throws JSONException before
 * any stored state changes. When the room is unknown, the event is dropped with no message and no
 * broadcast.
 */
package com.zallarix.chat.client.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.processor.ProcessorInf;

import org.json.JSONObject;

import java.util.Locale;

public class CloseRoomImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		JSONObject requestJSONObject		= new JSONObject(requestJSONString);
		String roomID					= requestJSONObject.getString("ROOM_ID");
		String roomTitle				= requestJSONObject.getString("ROOM_TITLE");
		String serverPushRegistrationID	= requestJSONObject.getString("SERVER_PUSH_REGISTRATION_ID");
		String openerUserID				= requestJSONObject.getString("OPENER_USER_ID");
		String openerPushRegistrationID	= requestJSONObject.getString("OPENER_PUSH_REGISTRATION_ID");
		String openerNickName			= requestJSONObject.getString("OPENER_NICK_NAME");
		String member					= requestJSONObject.getString("MEMBER");
		String status					= requestJSONObject.getString("STATUS");
		String registTime				= requestJSONObject.getString("REGIST_TIME");

		ChatRoom chatRoom		= Helper.getChatRoom(context, roomID);
		if (chatRoom != null)
		{
			String text			= String.format((Locale) null, context.getString(R.string.chat_room_is_closed));
			// The notice is credited to the opener stored with the room, not to the opener named
			// in the request.
			Helper.addMessage(context, roomID, chatRoom.openerUserID, chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name());
			
			Helper.setChatRoomClose(context, roomID);

			Intent intent		= new Intent("android.intent.action.chat.close_room");
			intent.putExtra("ROOM_ID", roomID);
			intent.putExtra("ROOM_TITLE", roomTitle);
			intent.putExtra("SERVER_PUSH_REGISTRATION_ID", serverPushRegistrationID);
			intent.putExtra("OPENER_USER_ID", openerUserID);
			intent.putExtra("OPENER_PUSH_REGISTRATION_ID", openerPushRegistrationID);
			intent.putExtra("OPENER_NICK_NAME", openerNickName);
			intent.putExtra("MEMBER", member);
			intent.putExtra("STATUS", status);
			intent.putExtra("REGIST_TIME", registTime);
			// setPackage limits delivery to this app's own receivers. The ordered broadcast
			// reaches them one at a time by priority, and any receiver may abort it before the
			// rest see it.
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
