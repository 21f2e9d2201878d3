/*
 * Registers a user as a member of an open room. The user's ID, push ID and nickname are written
 * into the room's member object under the user ID key and saved through Helper.setChatRoomMember.
 * No other member is notified; only the requester is answered, with the room snapshot on success
 * or a result message otherwise. UserEntranceFinishImpl's later membership check depends on this
 * save.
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

public class UserEntranceImpl implements ProcessorInf {
    /**
     * 채팅방 입장을 신청한다.
     *
     * 1. 클라이언트로부터 채팅룸 입장요청을 받는다.
     * 2. 지정된 룸이 이미 Close된 룸인 경우에는 입장요청을 실패로 응답한다.
     * 3. 채팅방을 찾아 입장신청자 정보를 채팅방 멤버로 저장한다.
     * 4. 요청자에게 채팅방 정보를 응답한다.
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
            // This is the shape the other processors read back; they take
            // USER_PUSH_REGISTRATION_ID from each member value.
            JSONObject userObj  = new JSONObject();
            userObj.put("USER_ID",                       userID);
            userObj.put("USER_PUSH_REGISTRATION_ID",     userPushRegID);
            userObj.put("USER_NICK_NAME",                userNickName);

            String memberStr  = Util.IsNull(cr.member,  "{}").toString();
            JSONObject memberObj  = new JSONObject(memberStr);
            // put replaces an existing entry with the same user ID, so entering again updates the
            // push ID and nickname instead of adding a duplicate. Example: members {a} plus a
            // request from b give {a, b}, and a second request from b still gives {a, b}.
            memberObj.put(userID, userObj);

            // The snapshot is built from the updated members before saving, but it is sent only
            // when the save reports success.
            JSONObject chatRoomObj = new JSONObject();
            chatRoomObj.put("ROOM_ID",                      cr.roomID);
            chatRoomObj.put("ROOM_TITLE",                   cr.roomTitle);
            chatRoomObj.put("SERVER_PUSH_REGISTRATION_ID",  cr.serverPushRegistrationID);
            chatRoomObj.put("OPENER_USER_ID",               cr.openerUserID);
            chatRoomObj.put("OPENER_PUSH_REGISTRATION_ID",  cr.openerPushRegistrationID);
            chatRoomObj.put("OPENER_NICK_NAME",             cr.openerNickName);
            chatRoomObj.put("MEMBER",                       memberObj.toString());
            chatRoomObj.put("STATUS",                       Util.IsNull(cr.status, "").toString());
            chatRoomObj.put("REGIST_TIME",                  cr.registTime);

            // Saves the whole member object as one string in place of the stored one.
            if (Helper.setChatRoomMember(appCtx, roomID, memberObj.toString()))
            {
                result = Protocol.Result.OK;
            }
            else
            {
                result = Protocol.Result.UNKNOWN_ERROR;
            }

            if (result == Protocol.Result.OK) {
                resultMessage = chatRoomObj.toString();
            } else {
                // On failure the requester gets UNKNOWN_ERROR's message and the snapshot is
                // dropped.
                resultMessage = result.message(appCtx);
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
        // The response is the only message this processor sends; it goes to the push ID the
        // request named.
        GCMIntentService.deliveryMessage(appCtx, deliveryID, "RESPONSE_MESSAGE", responseMessageObj, requesterPushRegID);
    }
}
