/*
 * Handles a request to close a room. Only the opener of an open room may close it. The row is
 * first marked CLOSE and then deleted, and every member is sent a CLOSE_ROOM request addressed to
 * the client-side CloseRoomImpl. The requester then receives a RESPONSE_MESSAGE with the result.
 * The notices are built from the ChatRoom read before deletion, which is why the lookup comes
 * first.
 */
package com.zallarix.chat.server.processor;

import android.content.Context;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.server.database.Helper;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.processor.ProcessorInf;
import com.zallarix.mychildren.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloseRoomImpl implements ProcessorInf {

	@Override
	public void process(Context context, String message) throws Exception {
		JSONObject json = new JSONObject(message);
		long requestMessageID = json.getLong("MESSAGE_ID");
		String requesterPushRegistrationID = json.getString("REQUESTER_PUSH_REGISTRATION_ID");
		String command = json.getString("COMMAND");
		String roomID = json.getString("ROOM_ID");
		String userID = json.getString("USER_ID");
		
		String respondentPushRegistrationID = GCMIntentService.getRegistrationID(context);
		
		Protocol.Result result = Protocol.Result.UNKNOWN_ERROR;
		String resultMessage = result.message(context);
		
		// 채팅 방이 존재하고 닫지 않았는지 확인합니다.
		ChatRoom chatRoom = Helper.getChatRoom(context, roomID);
		// A missing or already closed room gives NO_ROOM before the opener check runs.
		if(chatRoom != null && !ChatRoom.Status.CLOSE.name().equals(chatRoom.status)) {
			//요청한 사용자가 오프너 인지를 확인 합니다.
			if(!chatRoom.openerUserID.equals(userID)) {
				result = Protocol.Result.NO_OPENER_USER;
				resultMessage = result.message(context);
			} else {
				// The mark and the delete both have to succeed before members are told. If the
				// update succeeds but the delete fails, the row stays marked CLOSE, later requests
				// see NO_ROOM, and this reply keeps UNKNOWN_ERROR.
				boolean updateSuccess = Helper.setChatRoomClose(context, roomID);
				
				boolean deleteSuccess = Helper.delChatRoom(context, roomID);

				//방 닫기와 삭제에 성공하면 모든 멤버에게 방 닫기를 알립니다.
				if(updateSuccess && deleteSuccess) {
					// Built from the copy read before deletion, so the room fields are still
					// available even though the row is gone.
					JSONObject requestMessage = new JSONObject();
					requestMessage.put("MESSAGE_ID", System.currentTimeMillis());
					requestMessage.put("PROCESSOR", com.zallarix.chat.client.processor.CloseRoomImpl.class.getCanonicalName());
					// This device is named as requester, so replies from members come back here.
					requestMessage.put("REQUESTER_PUSH_REGISTRATION_ID", respondentPushRegistrationID);
					requestMessage.put("COMMAND", Protocol.Command.CLOSE_ROOM);
					requestMessage.put("ROOM_ID", chatRoom.roomID);
					requestMessage.put("ROOM_TITLE", chatRoom.roomTitle);
					requestMessage.put("SERVER_PUSH_REGISTRATION_ID", chatRoom.serverPushRegistrationID);
					requestMessage.put("OPENER_USER_ID", chatRoom.openerUserID);
					requestMessage.put("OPENER_PUSH_REGISTRATION_ID", chatRoom.openerPushRegistrationID);
					requestMessage.put("OPENER_NICK_NAME", chatRoom.openerNickName);
					requestMessage.put("MEMBER", chatRoom.member);
					// Forced to CLOSE because the copy read earlier still holds the old status.
					requestMessage.put("STATUS", ChatRoom.Status.CLOSE.name());
					requestMessage.put("REGIST_TIME", chatRoom.registTime);
					
					String member = Util.IsNull(chatRoom.member, "{}").toString();
					JSONObject memberJSONObject = new JSONObject(member);
					// names() returns null for an empty object such as "{}", which the loop guard
					// below allows for.
					JSONArray jsonArray = memberJSONObject.names();
					JSONObject memberObject =  null;
					String memberPushRegistrationID = null;
					for(int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
						// 각각의 회원 타입 JSONObject를 구합니다.
						memberObject = memberJSONObject.getJSONObject(jsonArray.getString(i));
						// Each member value must be an object with USER_PUSH_REGISTRATION_ID,
						// otherwise this throws. That stops the loop after earlier members were
						// already notified, and the requester gets no reply.
						memberPushRegistrationID = memberObject.getString("USER_PUSH_REGISTRATION_ID");
						
						// The same requestMessage object goes to every member. Only the target ID
						// and the delivery timestamp differ.
						GCMIntentService.deliveryMessage(
								context, 
								"" + System.currentTimeMillis(), 
								"REQUEST_MESSAGE", 
								requestMessage, 
								memberPushRegistrationID);
					}
					
					// 삭제 방이 모두 성공 되면 성공 결과를 리턴 합니다.
					result = Protocol.Result.OK;
					// OK is set only after the loop has reached every member.
					resultMessage = result.message(context);
				}
			}
		} else {
			result = Protocol.Result.NO_ROOM;
			resultMessage = result.message(context);
		}
		
		JSONObject responseMessage = new JSONObject();
		responseMessage.put("MESSAGE_ID", requestMessageID);
		responseMessage.put("RESPONDENT_PUSH_REGISTRATION_ID", respondentPushRegistrationID);
		responseMessage.put("COMMAND", command);
		responseMessage.put("RESULT", result);
		responseMessage.put("RESULT_MESSAGE", resultMessage);
		
		GCMIntentService.deliveryMessage(
				context, 
				"" + System.currentTimeMillis(), 
				"RESPONSE_MESSAGE", 
				responseMessage, 
				requesterPushRegistrationID);
	}
}
