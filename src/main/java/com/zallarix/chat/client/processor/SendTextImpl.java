/*
 * Stores an incoming chat message for a locally known room, then re-broadcasts it inside the app.
 * Messages for unknown rooms are ignored.
 */
package com.zallarix.chat.client.processor;

import android.content.Context;
import android.content.Intent;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.processor.ProcessorInf;

import org.json.JSONObject;

public class SendTextImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		JSONObject requestJSONObject	= new JSONObject(requestJSONString);
		String roomID					= requestJSONObject.getString("ROOM_ID");
		String userID					= requestJSONObject.getString("USER_ID");
		String userPushRegistrationID	= requestJSONObject.getString("USER_PUSH_REGISTRATION_ID");
		String userNickName				= requestJSONObject.getString("USER_NICK_NAME");
		String text						= requestJSONObject.getString("TEXT");
		// TYPE is stored as given, unlike the notices the other handlers add with a fixed SYSTEM
		// type.
		String type						= requestJSONObject.getString("TYPE");
		
		ChatRoom chatRoom		= Helper.getChatRoom(context, roomID);
		if (chatRoom != null)
		{
			// The sender's own ID and nick name from the request are stored, so the message is
			// credited to them. The write comes before the broadcast, so a failing write throws
			// and no broadcast is sent.
			Helper.addMessage(context, roomID, userID, userNickName, text, type);
			
			Intent intent		= new Intent("android.intent.action.chat.send_text");
			intent.putExtra("ROOM_ID", roomID);
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			intent.putExtra("USER_NICK_NAME", userNickName);
			intent.putExtra("TEXT", text);
			intent.putExtra("TYPE", type);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
