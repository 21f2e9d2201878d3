/*
 * Handles a request to create a room. It builds a room ID from the user ID and the current time,
 * stores the room with this device as server and the requester as opener, and reads it back. The
 * requester is then answered with the stored row as JSON, or with NO_ROOM when nothing can be read
 * back. The read-back, not the insert's return value, decides the result.
 */
package com.zallarix.chat.server.processor;

import android.content.Context;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.server.database.Helper;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.processor.ProcessorInf;
import com.zallarix.mychildren.util.Util;

import org.json.JSONObject;

import java.util.Locale;

public class CreateRoomImpl implements ProcessorInf {

	@Override
	public void process(Context context, String message) throws Exception {
		JSONObject requestObject = new JSONObject(message);
		long requestMessageID = requestObject.getLong("MESSAGE_ID");
		String requesterPushRegistrationID = requestObject.getString("REQUESTER_PUSH_REGISTRATION_ID");
		String command = requestObject.getString("COMMAND");
		String roomTitle = requestObject.getString("ROOM_TITLE");
		String userID = requestObject.getString("USER_ID");
		String userPushRegistrationID = requestObject.getString("USER_PUSH_REGISTRATION_ID");
		String userNickName = requestObject.getString("USER_NICK_NAME");
		
		String respondentPushRegistrationID = GCMIntentService.getRegistrationID(context);
		
		Protocol.Result result = Protocol.Result.UNKNOWN_ERROR;
		String resultMessage = result.message(context);
		
		// 채팅 방을 생성합니다.
		String roomID = String.format((Locale) null, "%s_%s", userID, "" + System.currentTimeMillis());
		// The boolean result is ignored here. A failed insert shows up below as a null lookup and
		// so as NO_ROOM.
		Helper.addChatRoom(context, roomID, roomTitle, respondentPushRegistrationID, userID, userPushRegistrationID, userNickName); 
		
		// 채팅 방이 존재하고 닫지 않았는지 확인합니다.
		ChatRoom chatRoom = Helper.getChatRoom(context, roomID);
		// The new row's status comes from the table's default, since addChatRoom writes none.
		if(chatRoom != null && !ChatRoom.Status.CLOSE.name().equals(chatRoom.status)) {
			JSONObject chatRoomObject = new JSONObject();
			chatRoomObject.put("ROOM_ID", chatRoom.roomID);
			chatRoomObject.put("ROOM_TITLE", chatRoom.roomTitle);
			chatRoomObject.put("SERVER_PUSH_REGISTRATION_ID", chatRoom.serverPushRegistrationID);
			chatRoomObject.put("OPENER_USER_ID", chatRoom.openerUserID);
			chatRoomObject.put("OPENER_PUSH_REGISTRATION_ID", chatRoom.openerPushRegistrationID);
			chatRoomObject.put("OPENER_NICK_NAME", chatRoom.openerNickName);
			// addChatRoom writes no member value, so this is the row's default, or "{}" when it is
			// null. The opener is not added as a member here.
			chatRoomObject.put("MEMBER", Util.IsNull(chatRoom.member, "{}").toString());
			chatRoomObject.put("STATUS", Util.IsNull(chatRoom.status, "").toString());
			chatRoomObject.put("REGIST_TIME", chatRoom.registTime);
			
			result = Protocol.Result.OK;
			resultMessage = chatRoomObject.toString();
		} else {
			result = Protocol.Result.NO_ROOM;
			resultMessage = result.message(context);
		}
		
		JSONObject requesterObject = new JSONObject();
		requesterObject.put("MESSAGE_ID", requestMessageID);
		requesterObject.put("RESPONDENT_PUSH_REGISTRATION_ID", respondentPushRegistrationID);
		requesterObject.put("COMMAND", command);
		requesterObject.put("RESULT", result);
		requesterObject.put("RESULT_MESSAGE", resultMessage);
		
		// The reply goes to the requester's push ID, which may differ from the
		// USER_PUSH_REGISTRATION_ID stored for the opener.
		GCMIntentService.deliveryMessage(
				context, 
				"" + System.currentTimeMillis(), 
				"RESPONSE_MESSAGE", 
				requesterObject, 
				requesterPushRegistrationID);
	}
}
