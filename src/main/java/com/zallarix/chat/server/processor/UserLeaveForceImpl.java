/*
 * Handles a request to force a user out of a chat room hosted on this device. It first checks that
 * the room exists and is not CLOSE, and that both the requesting user and the target are members.
 * If a non-opener sends the request, it is forwarded to the room opener as a new request. If the
 * opener sends it, the target is removed from the stored member map, and every member on the
 * pre-removal list is notified, including the target. In every case that gets this far, a response
 * carrying the original MESSAGE_ID and a result code goes back to the requester's push
 * registration ID.
 */
package com.zallarix.chat.server.processor;

import android.content.Context;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.client.processor.UserLeavedForceImpl;
import com.zallarix.chat.server.database.Helper;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.processor.ProcessorInf;
import com.zallarix.mychildren.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLeaveForceImpl  implements ProcessorInf {

	@Override
	public void process(final Context context, String param) throws Exception {
		
		// Every field below is read with getLong or getString, so a missing key throws
		// JSONException out of process and no reply is sent.
		JSONObject jsonObject = new JSONObject(param);

		long MESSAGE_ID = jsonObject.getLong("MESSAGE_ID");//유저 메시지 아이디
		String REQUESTER_PUSH_REGISTRATION_ID = jsonObject.getString("REQUESTER_PUSH_REGISTRATION_ID");//유저 푸시 등록 ID
		String COMMAND = jsonObject.getString("COMMAND");//요청명령

		String ROOM_ID = jsonObject.getString("ROOM_ID");//개설아이디
		String USER_ID = jsonObject.getString("USER_ID");
		String USER_PUSH_REGISTRATION_ID = jsonObject.getString("USER_PUSH_REGISTRATION_ID");//유저 푸시 등록 ID
		String USER_NICK_NAME = jsonObject.getString("USER_NICK_NAME");
		String LEAVE_FORCE_USER_ID = jsonObject.getString("LEAVE_FORCE_USER_ID");
		String LEAVE_FORCE_PUSH_REGISTRATION_ID = jsonObject.getString("LEAVE_FORCE_PUSH_REGISTRATION_ID");//유저 푸시 등록 ID
		String LEAVE_FORCE_NICK_NAME = jsonObject.getString("LEAVE_FORCE_NICK_NAME");
		String LEAVE_FORCE_REASON = jsonObject.getString("LEAVE_FORCE_REASON");
		
		String myPushRegistrationID = GCMIntentService.getRegistrationID(context);
		
		Protocol.Result result = Protocol.Result.UNKNOWN_ERROR;
		
		String resultMessage = result.message(context);
		
		ChatRoom chatRoom = Helper.getChatRoom(context, ROOM_ID);
		// A null room, or one whose status equals CLOSE, falls through to NO_ROOM.
		if(chatRoom != null && !ChatRoom.Status.CLOSE.name().equals(chatRoom.status)) {
			// A null member column is treated as an empty object, so the membership check fails
			// with NO_ENTRANCE_USER instead of throwing.
			String _member = Util.IsNull(chatRoom.member, "{}").toString();
			JSONObject member = new JSONObject(_member);//USER ID:UserInfo
			if(member.has(USER_ID) && member.has(LEAVE_FORCE_USER_ID)) {//입장된 사용자가 존재할 경우.
				// Only the opener's request removes anyone here; any other member's request is
				// relayed to the opener and addressed to the client-side UserLeaveForceImpl
				// processor.
				if(!USER_ID.equals(chatRoom.openerUserID)) {//개설자가 아닐 경우
					//개설자에게 사용자 퇴장 요청 메시지를 전송.
					JSONObject userLeaveForceJSONObject = new JSONObject();
					userLeaveForceJSONObject.put("MESSAGE_ID", System.currentTimeMillis());//유저 메시지 아이디
					userLeaveForceJSONObject.put("PROCESSOR", com.zallarix.chat.client.processor.UserLeaveForceImpl.class.getCanonicalName());//프로세서 명
					userLeaveForceJSONObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);//유저 푸시 등록 ID
					userLeaveForceJSONObject.put("COMMAND", Protocol.Command.USER_LEAVE_FORCE);//요청명령

					userLeaveForceJSONObject.put("ROOM_ID", chatRoom.roomID);//개설아이디
					userLeaveForceJSONObject.put("USER_ID", USER_ID);
					userLeaveForceJSONObject.put("USER_PUSH_REGISTRATION_ID", USER_PUSH_REGISTRATION_ID);//유저 푸시 등록 ID
					userLeaveForceJSONObject.put("USER_NICK_NAME", USER_NICK_NAME);
					userLeaveForceJSONObject.put("LEAVE_FORCE_USER_ID", LEAVE_FORCE_USER_ID);
					userLeaveForceJSONObject.put("LEAVE_FORCE_PUSH_REGISTRATION_ID", LEAVE_FORCE_PUSH_REGISTRATION_ID);
					userLeaveForceJSONObject.put("LEAVE_FORCE_NICK_NAME", LEAVE_FORCE_NICK_NAME);
					userLeaveForceJSONObject.put("LEAVE_FORCE_REASON", LEAVE_FORCE_REASON);
					
					// On this branch OK means only that the relay to the opener was delivered; the
					// member map is not touched.
					boolean status = GCMIntentService.deliveryMessage(context, System.currentTimeMillis()+"", "REQUEST_MESSAGE", userLeaveForceJSONObject, chatRoom.openerPushRegistrationID);

					result = (status) ? Protocol.Result.OK : Protocol.Result.UNKNOWN_ERROR;
					resultMessage = result.message(context);
					
				} else {//개설자 일 경우
					JSONObject userLeaveForceJSONObject = new JSONObject();
					userLeaveForceJSONObject.put("MESSAGE_ID", System.currentTimeMillis());//유저 메시지 아이디
					userLeaveForceJSONObject.put("PROCESSOR", UserLeavedForceImpl.class.getCanonicalName());//프로세서 명
					userLeaveForceJSONObject.put("REQUESTER_PUSH_REGISTRATION_ID", myPushRegistrationID);//유저 푸시 등록 ID
					userLeaveForceJSONObject.put("COMMAND", Protocol.Command.USER_LEAVED_FORCE);//요청명령

					userLeaveForceJSONObject.put("ROOM_ID", chatRoom.roomID);//개설아이디
					userLeaveForceJSONObject.put("USER_ID", USER_ID);
					userLeaveForceJSONObject.put("USER_PUSH_REGISTRATION_ID", USER_PUSH_REGISTRATION_ID);//유저 푸시 등록 ID
					userLeaveForceJSONObject.put("USER_NICK_NAME", USER_NICK_NAME);
					userLeaveForceJSONObject.put("LEAVE_FORCE_USER_ID", LEAVE_FORCE_USER_ID);
					userLeaveForceJSONObject.put("LEAVE_FORCE_PUSH_REGISTRATION_ID", LEAVE_FORCE_PUSH_REGISTRATION_ID);
					userLeaveForceJSONObject.put("LEAVE_FORCE_NICK_NAME", LEAVE_FORCE_NICK_NAME);
					userLeaveForceJSONObject.put("LEAVE_FORCE_REASON", LEAVE_FORCE_REASON);
					
					//개설자일 경우 채팅룸의 사용자 리스트에서 해당 사용자를 제거하고 개설자를 포함한 모든 사용자에게 전송한다.
					//1.해당 사용자 삭제
					member.remove(LEAVE_FORCE_USER_ID);

					// The reduced map is written back as the room's whole member JSON, replacing
					// the stored value.
					boolean status = Helper.setChatRoomMember(context, ROOM_ID, member.toString());

					result = (status) ? Protocol.Result.OK : Protocol.Result.UNKNOWN_ERROR;
					resultMessage = result.message(context);
					
					// Reparsed from the unmodified string so the loop also reaches the removed
					// user, who no longer appears in member.
					JSONObject originalMemberJSONObject = new JSONObject(_member);//USER ID:UserInfo
					// The broadcast happens only after the member write succeeded; individual
					// delivery results are ignored and never change result.
					if(result == Protocol.Result.OK) {
						JSONArray jsonArray = originalMemberJSONObject.names();
						for(int i=0; jsonArray != null && i < jsonArray.length(); i++) {
							JSONObject userJSONObject = originalMemberJSONObject.getJSONObject(jsonArray.getString(i));
							// Each member value must be an object holding
							// USER_PUSH_REGISTRATION_ID; otherwise this throws, the remaining
							// members are skipped and no reply is sent.
							String userPushRegistrationID = userJSONObject.getString("USER_PUSH_REGISTRATION_ID");
							// The same JSON object goes to every member, so all of them receive an
							// identical MESSAGE_ID.
							GCMIntentService.deliveryMessage(context, System.currentTimeMillis()+"", "REQUEST_MESSAGE", userLeaveForceJSONObject, userPushRegistrationID);
						}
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
		// The reply echoes the requester's MESSAGE_ID and COMMAND so the sender can match it to
		// its request, and it goes to REQUESTER_PUSH_REGISTRATION_ID rather than
		// USER_PUSH_REGISTRATION_ID.
		GCMIntentService.deliveryMessage(context, System.currentTimeMillis()+"", "RESPONSE_MESSAGE", responseObject, REQUESTER_PUSH_REGISTRATION_ID);
	}
}
