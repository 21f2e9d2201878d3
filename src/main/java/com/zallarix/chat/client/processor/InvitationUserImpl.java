/*
 * Handles an invitation event. For a locally stored room, it builds a readable list of the invited
 * nick names, stores it as a system notice that also names the inviter, and broadcasts the request
 * fields inside the app. Nothing is stored or sent when the room is unknown.
 */
package com.zallarix.chat.client.processor;

import android.content.Context;
import android.content.Intent;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.processor.ProcessorInf;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class InvitationUserImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		JSONObject requestJSONObject	= new JSONObject(requestJSONString);
		String roomID					= requestJSONObject.getString("ROOM_ID");
		String userID					= requestJSONObject.getString("USER_ID");
		String userPushRegistrationID	= requestJSONObject.getString("USER_PUSH_REGISTRATION_ID");
		String userNickName				= requestJSONObject.getString("USER_NICK_NAME");
		String inviteText				= requestJSONObject.getString("INVITE_TEXT");
		// getJSONArray throws if INVITE_USER_LIST is absent or not an array, which aborts the call
		// before any write.
		JSONArray inviteUserListJSONArray	= requestJSONObject.getJSONArray("INVITE_USER_LIST");

		ChatRoom chatRoom		= Helper.getChatRoom(context, roomID);
		if (chatRoom != null)
		{
			// Quoted, comma-separated list of the invited nick names
			String inviteNickName = "";
			// Example: entries with nick names A and B give 'A', 'B'. The separator is skipped
			// after the last entry, and an empty array leaves the string empty.
			for (int i = 0; i < inviteUserListJSONArray.length(); i++)
			{
				inviteNickName  = inviteNickName
										+ "'" + inviteUserListJSONArray.getJSONObject(i).getString("INVITE_NICK_NAME") + "'"
										+ (i == (inviteUserListJSONArray.length() - 1) ? "" : ", ");
			}
			
			// The format receives the invited list first and the inviter's nick name second.
			String text			= String.format((Locale) null, context.getString(R.string.chat_room_invitation_user_list_format), inviteNickName, userNickName);
			Helper.addMessage(context, roomID, chatRoom.openerUserID, chatRoom.openerNickName, text, ChatRoom.Message.Type.SYSTEM.name());
			
			Intent intent		= new Intent("android.intent.action.chat.invitation_user");
			intent.putExtra("ROOM_ID", roomID);
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
			intent.putExtra("USER_NICK_NAME", userNickName);
			intent.putExtra("INVITE_TEXT", inviteText);
			// The list goes out as JSON text rather than as an array, so receivers must parse it
			// again.
			intent.putExtra("INVITE_USER_LIST", inviteUserListJSONArray.toString());
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
		}
	}
}
