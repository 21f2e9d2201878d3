/*
 * Relays an invite-user event to receivers inside the app without touching local storage. It reads
 * thirteen string fields from the request JSON and copies each into an extra of the same name on
 * an ordered broadcast. Unlike the other handlers here, it does not look the room up, so it sends
 * whether or not the room is stored locally.
 */
package com.zallarix.chat.client.processor;

import android.content.Context;
import android.content.Intent;

import com.zallarix.chat.Constants;
import com.zallarix.mychildren.processor.ProcessorInf;

import org.json.JSONObject;

public class InviteUserImpl implements Constants, ProcessorInf
{
	@Override
	public void process(Context context, String requestJSONString) throws Exception
	{
		// A missing key or non-JSON input throws JSONException out of process, so no broadcast is
		// sent for a partial request.
		JSONObject requestJSONObject	= new JSONObject(requestJSONString);
		String roomID					= requestJSONObject.getString("ROOM_ID");
		String roomTitle				= requestJSONObject.getString("ROOM_TITLE");
		String serverPushRegistrationID	= requestJSONObject.getString("SERVER_PUSH_REGISTRATION_ID");
		String openerUserID				= requestJSONObject.getString("OPENER_USER_ID");
		String openerPushRegistrationID	= requestJSONObject.getString("OPENER_PUSH_REGISTRATION_ID");
		String openerNickName			= requestJSONObject.getString("OPENER_NICK_NAME");
		String userID					= requestJSONObject.getString("USER_ID");
		String userPushRegistrationID	= requestJSONObject.getString("USER_PUSH_REGISTRATION_ID");
		String userNickName				= requestJSONObject.getString("USER_NICK_NAME");
		String inviteUserID				= requestJSONObject.getString("INVITE_USER_ID");
		String invitePushRegistrationID	= requestJSONObject.getString("INVITE_PUSH_REGISTRATION_ID");
		String inviteNickName			= requestJSONObject.getString("INVITE_NICK_NAME");
		String inviteText				= requestJSONObject.getString("INVITE_TEXT");

		Intent intent		= new Intent("android.intent.action.chat.invite_user");
		intent.putExtra("ROOM_ID", roomID);
		intent.putExtra("ROOM_TITLE", roomTitle);
		intent.putExtra("SERVER_PUSH_REGISTRATION_ID", serverPushRegistrationID);
		intent.putExtra("OPENER_USER_ID", openerUserID);
		intent.putExtra("OPENER_PUSH_REGISTRATION_ID", openerPushRegistrationID);
		intent.putExtra("OPENER_NICK_NAME", openerNickName);
		intent.putExtra("USER_ID", userID);
		intent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
		intent.putExtra("USER_NICK_NAME", userNickName);
		intent.putExtra("INVITE_USER_ID", inviteUserID);
		intent.putExtra("INVITE_PUSH_REGISTRATION_ID", invitePushRegistrationID);
		intent.putExtra("INVITE_NICK_NAME", inviteNickName);
		intent.putExtra("INVITE_TEXT", inviteText);
		// Restricting the package keeps the broadcast inside this app. With a null permission, any
		// receiver registered in the app may get it, and ordered delivery lets a higher-priority
		// receiver abort it before the rest.
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);
	}
}
