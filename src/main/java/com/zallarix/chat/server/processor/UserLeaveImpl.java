/*
 * Handles a user's request to leave a chat room hosted on this device. If the room exists, is not
 * CLOSE and lists USER_ID as a member, the user is removed from the stored member map. After a
 * successful write, a leave notice is pushed to every member on the pre-removal list, including
 * the leaver. In every case a response with the request's MESSAGE_ID and result is sent back to
 * the requester.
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

public class UserLeaveImpl  implements ProcessorInf {

	@Override
	public void process(final Context context, String json) throws Exception {
		
		JSONObject jsonObject = new JSONObject(json);

		long MESSAGE_ID = jsonObject.getLong("MESSAGE_ID");//유저 메시지 아이디
		String REQUESTER_PUSH_REGISTRATION_ID = jsonObject.getString("REQUESTER_PUSH_REGISTRATION_ID");//유저 푸시 등록 ID
		String COMMAND = jsonObject.getString("COMMAND");//요청명령

		String ROOM_ID = jsonObject.getString("ROOM_ID");//개설아이디
		String USER_ID = jsonObject.getString("USER_ID");
		String USER_PUSH_REGISTRATION_ID = jsonObject.getString("USER_PUSH_REGISTRATION_ID");//유저 푸시 등록 ID
		String USER_NICK_NAME = jsonObject.getString("USER_NICK_NAME");
		
		String myPushRegistrationID = GCMIntentService.getRegistrationID(context);
		
		Protocol.Result result = Protocol.Result.UNKNOWN_ERROR;
		
		String resultMessage = result.message(context);
		
		ChatRoom chatRoom = Helper.getChatRoom(context, ROOM_ID);
		// There is no opener check here, so any listed member, the opener included, is removed by
		// this path.
		if(chatRoom != null && !ChatRoom.Status.CLOSE.name().equals(chatRoom.status)) {
			//모든 사용자들에게 해당 사용자 퇴장 메시지 전송.
			String _member = Util.IsNull(chatRoom.member, "{}").toString();
			// Null member data becomes {} and yields NO_ENTRANCE_USER.
			JSONObject member = new JSONObject(_member);//USER ID:UserInfo
			if(member.has(USER_ID)) {//입장된 사용자가 존재할 경우, 퇴장하는 사용자의 아이디를 삭제하고 해당 사용자 퇴장 메시지를 모든 사용자에게 전송한다.
				//실제 삭제작업
				JSONObject userLeaveJSONObject = new JSONObject();
				userLeaveJSONObject.put("MESSAGE_ID", System.currentTimeMillis());//유저 메시지 아이디
				userLeaveJSONObject.put("PROCESSOR", com.zallarix.chat.client.processor.UserLeaveImpl.class.getCanonicalName());//프로세서 명
				userLeaveJSONObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);//유저 푸시 등록 ID
				userLeaveJSONObject.put("COMMAND", Protocol.Command.USER_LEAVE);//요청명령

				userLeaveJSONObject.put("ROOM_ID", chatRoom.roomID);//개설아이디
				userLeaveJSONObject.put("USER_ID", USER_ID);
				userLeaveJSONObject.put("USER_PUSH_REGISTRATION_ID", USER_PUSH_REGISTRATION_ID);//유저 푸시 등록 ID
				userLeaveJSONObject.put("USER_NICK_NAME", USER_NICK_NAME);
				
				//1.해당 사용자 삭제
				member.remove(USER_ID);
				
				// result becomes OK only if this write reports success; if it fails, no member is
				// notified.
				boolean status = Helper.setChatRoomMember(context, ROOM_ID, member.toString());

				result = (status) ? Protocol.Result.OK : Protocol.Result.UNKNOWN_ERROR;
				resultMessage = result.message(context);
				
				// Parsed from the original string so the leaving user also receives the notice.
				JSONObject originalMemberJSONObject = new JSONObject(_member);//USER ID:UserInfo
				if(result == Protocol.Result.OK) {
					JSONArray jsonArray = originalMemberJSONObject.names();
					for(int i=0; jsonArray != null && i < jsonArray.length(); i++) {
						JSONObject userJSONObject = originalMemberJSONObject.getJSONObject(jsonArray.getString(i));
						// A member entry without USER_PUSH_REGISTRATION_ID throws here, which ends
						// the loop and skips the reply.
						String userPushRegistrationID = userJSONObject.getString("USER_PUSH_REGISTRATION_ID");
						GCMIntentService.deliveryMessage(context, System.currentTimeMillis()+"", "REQUEST_MESSAGE", userLeaveJSONObject, userPushRegistrationID);
					}
				}
			} else {
				result = Protocol.Result.NO_ENTRANCE_USER;
				resultMessage = result.message(context);
			}
		} else {
			result = Protocol.Result.NO_ROOM;
			resultMessage = result.message(context);
		}
		
		//reply
		JSONObject responseObject = new JSONObject();
		responseObject.put("MESSAGE_ID", MESSAGE_ID);//유저 메시지 아이디
		responseObject.put("RESPONDENT_PUSH_REGISTRATION_ID", myPushRegistrationID);//유저 푸시 등록 ID
		responseObject.put("COMMAND", COMMAND);//요청명령
		responseObject.put("RESULT", result);
		responseObject.put("RESULT_MESSAGE", resultMessage);
		// Sent on every path that gets this far, including NO_ROOM and NO_ENTRANCE_USER, using the
		// caller's MESSAGE_ID.
		GCMIntentService.deliveryMessage(context, System.currentTimeMillis()+"", "RESPONSE_MESSAGE", responseObject, REQUESTER_PUSH_REGISTRATION_ID);
	}
}
