/*
 * Completes a room entrance for a user who already appears in the room's member object. An
 * entrance notice naming the client UserEntranceFinishImpl processor is pushed to every member,
 * the entering user included. The requester is then answered with a fresh snapshot of the room.
 * The code relies on UserEntranceImpl having saved the user into the member object first; a user
 * not found there gets NO_ENTRANCE_USER and no broadcast. Nothing is written back to storage here.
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

public class UserEntranceFinishImpl implements ProcessorInf {
    /**
     * 채팅방 입장을 완료(최종)한다.
     *
     * 1. 클라이언트로부터 채팅룸 입장완료 요청을 받는다.
     * 2. 지정된 룸이 이미 Close된 룸인 경우에는 입장요청을 실패로 응답한다.
     * 3. Open상태인 채팅방인 경우 현재까지 입장신청이 완료된 사용자에게 모두 [사용자 입장] 메시지를 보낸다.
     * 4. 입장한 사용자에게 최종 입장을 알린다.
     */
    @Override
    public void process(Context appCtx, String jsonMessage) throws Exception {
        // 메시지 파싱
        JSONObject messageObj         = new JSONObject(jsonMessage);
        long   messageID              = messageObj.getLong("MESSAGE_ID");
        String requesterPushRegID     = messageObj.getString("REQUESTER_PUSH_REGISTRATION_ID");
        String command                = messageObj.getString("COMMAND");

        String roomID                 = messageObj.getString("ROOM_ID");
        String userID                 = messageObj.getString("USER_ID");
        String userPushRegID          = messageObj.getString("USER_PUSH_REGISTRATION_ID");
        String userNickName           = messageObj.getString("USER_NICK_NAME");

        // Response Message Setting
        String respondentPushRegID    = GCMIntentService.getRegistrationID(appCtx);
        String resultMessage;
        Protocol.Result result = Protocol.Result.UNKNOWN_ERROR;
        result.message(appCtx);

        // -- PROCESSOR -- //
        ChatRoom cr = Helper.getChatRoom(appCtx, roomID);
        // A null room and a status equal to CLOSE's name both give NO_ROOM; a null status is
        // treated as open.
        if (cr == null || ChatRoom.Status.CLOSE.name().equals(cr.status))
        {
            // 존재하지 않거나 Close된 채팅방인 경우에는 요청자에게 채팅방이 없다고 응답한다.
            result = Protocol.Result.NO_ROOM;
            resultMessage = result.message(appCtx);
        }
        else
        {
            // 채팅방이 열려있는경우 합류자에게 정상합류 확인을 응답한다.
            String memberStr  = Util.IsNull(cr.member,  "{}").toString();
            JSONObject memberObj  = new JSONObject(memberStr);
            // The only check is that USER_ID is a key; the push ID and nickname in this request
            // are not compared with the stored entry.
            if (memberObj.has(userID) == false) {
                // 해당 채팅방에 입장신청하지 않은 클라이언트의 경우에는
                result = Protocol.Result.NO_ENTRANCE_USER;
                resultMessage = result.message(appCtx);
            }
            else {
                JSONObject userEntranceObj = new JSONObject();
                userEntranceObj.put("MESSAGE_ID",                       System.currentTimeMillis());
                userEntranceObj.put("PROCESSOR",                        com.zallarix.chat.client.processor.UserEntranceFinishImpl.class.getCanonicalName());
                userEntranceObj.put("REQUESTER_PUSH_REGISTRATION_ID",   respondentPushRegID);
                // The outgoing command is USER_ENTRANCE, while the incoming COMMAND is only echoed
                // in the response.
                userEntranceObj.put("COMMAND",                          Protocol.Command.USER_ENTRANCE);

                userEntranceObj.put("ROOM_ID",                          cr.roomID);
                userEntranceObj.put("USER_ID",                          userID);
                // The entering user's details come from this request, not from the stored member
                // entry.
                userEntranceObj.put("USER_PUSH_REGISTRATION_ID",        userPushRegID);
                userEntranceObj.put("USER_NICK_NAME",                   userNickName);

                // names() is null for an empty object, hence the guard. Delivery results are not
                // checked, so an unreachable member does not change the OK result.
                JSONArray names = memberObj.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    JSONObject userObj = memberObj.getJSONObject(names.getString(i));
                    String pushRegID   = userObj.getString("USER_PUSH_REGISTRATION_ID");
                    String deliveryID  = System.currentTimeMillis() + "";

                    // 모든 채팅방 사용자들 (본인에게도) 사용자 입장 메시지를 보낸다.
                    GCMIntentService.deliveryMessage(appCtx, deliveryID, "REQUEST_MESSAGE", userEntranceObj, pushRegID);
                }

                // 최종 정상입장한 사용자(본인)에게 채팅방 입장 성공을 알리고 최신 채팅방정보를 명료하게 한 번 더 전송한다.
                JSONObject chatRoomObj = new JSONObject();
                // A snapshot of the stored room, sent as the result text. MEMBER is the member
                // object serialized to a string, not a nested object, and STATUS passes "" as its
                // Util.IsNull fallback.
                chatRoomObj.put("ROOM_ID",                      cr.roomID);
                chatRoomObj.put("ROOM_TITLE",                   cr.roomTitle);
                chatRoomObj.put("SERVER_PUSH_REGISTRATION_ID",  cr.serverPushRegistrationID);
                chatRoomObj.put("OPENER_USER_ID",               cr.openerUserID);
                chatRoomObj.put("OPENER_PUSH_REGISTRATION_ID",  cr.openerPushRegistrationID);
                chatRoomObj.put("OPENER_NICK_NAME",             cr.openerNickName);
                chatRoomObj.put("MEMBER",                       Util.IsNull(cr.member, "{}").toString());
                chatRoomObj.put("STATUS",                       Util.IsNull(cr.status, "").toString());
                chatRoomObj.put("REGIST_TIME",                  cr.registTime);

                result = Protocol.Result.OK;
                // On OK the result text is the room JSON as a string, not a result message.
                resultMessage = chatRoomObj.toString();
            }
        }

        JSONObject responseMessageObj = new JSONObject();
        responseMessageObj.put("MESSAGE_ID",                     messageID);
        responseMessageObj.put("RESPONDENT_PUSH_REGISTRATION_ID",respondentPushRegID);
        responseMessageObj.put("COMMAND",                        command);
        responseMessageObj.put("RESULT",                         result);
        responseMessageObj.put("RESULT_MESSAGE",                 resultMessage);
        // -- PROCESSOR -- //

        String deliveryID = System.currentTimeMillis() + "";
        // Sent last, after every member notice has been attempted, to the push ID the request
        // named.
        GCMIntentService.deliveryMessage(appCtx, deliveryID, "RESPONSE_MESSAGE", responseMessageObj, requesterPushRegID);
    }
}
