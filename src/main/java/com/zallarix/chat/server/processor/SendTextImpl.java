/*
 * Relays a chat text from a room member to everyone in that room. It applies the same room and
 * membership checks as the other server processors. One request naming the client SendTextImpl
 * processor is then pushed to every entry in the member object, the sender included. The requester
 * gets a single response echoing its MESSAGE_ID and COMMAND with NO_ROOM, NO_ENTRANCE_USER or OK.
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

public class SendTextImpl implements ProcessorInf {
    /**
     * 대화메시지 전달
     *
     * 1. 클라이언트로부터 대화메시지를 받는다.
     * 2. Close되었거나 입장하지 않은 사용자인 경우 전송실패로 응답한다.
     * 3. Open되어있는 경우 방에 입장한 사용자들에게 메시지를 전달한다.
     * 4. 전송여부를 요청자(사용자)에게 응답한다.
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
        // TEXT and TYPE are passed through untouched; nothing here checks their content.
        String text                   = messageObj.getString("TEXT");
        String type                   = messageObj.getString("TYPE");

        // Response Message Setting
        String respondentPushRegID    = GCMIntentService.getRegistrationID(appCtx);
        String resultMessage;
        // Every branch reassigns result and resultMessage before the response is built.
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
        else {
            String memberStr = Util.IsNull(cr.member, "{}").toString();
            JSONObject memberObj = new JSONObject(memberStr);
            // Membership is a key lookup by USER_ID in the stored member object; a sender who is
            // not listed gets NO_ENTRANCE_USER and nothing is relayed.
            if (memberObj.has(userID) == false) {
                // 해당 채팅방에 입장하지 않은 클라이언트의 경우에는
                result = Protocol.Result.NO_ENTRANCE_USER;
                resultMessage = result.message(appCtx);
            }
            else {
                // 채팅방에 입장한 모든 사용자에게 대화메시지를 전달한다.
                JSONObject membershipReqObj = new JSONObject();
                membershipReqObj.put("MESSAGE_ID",                       System.currentTimeMillis());
                membershipReqObj.put("PROCESSOR",                        com.zallarix.chat.client.processor.SendTextImpl.class.getCanonicalName());
                // Recipients see this device's registration ID as the requester, not the sender's;
                // the sender is identified by the USER_ fields instead.
                membershipReqObj.put("REQUESTER_PUSH_REGISTRATION_ID",   respondentPushRegID);
                membershipReqObj.put("COMMAND",                          Protocol.Command.SEND_TEXT);

                membershipReqObj.put("ROOM_ID",                          cr.roomID);
                membershipReqObj.put("USER_ID",                          userID);
                membershipReqObj.put("USER_PUSH_REGISTRATION_ID",        userPushRegID);
                membershipReqObj.put("USER_NICK_NAME",                   userNickName);
                membershipReqObj.put("TEXT",                             text);
                membershipReqObj.put("TYPE",                             type);

                // names() returns null for an empty object, hence the guard. Each send gets its
                // own time-based delivery ID but shares the same message object and MESSAGE_ID,
                // and delivery failures are not checked.
                JSONArray names = memberObj.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    JSONObject userObj = memberObj.getJSONObject(names.getString(i));
                    String pushRegID   = userObj.getString("USER_PUSH_REGISTRATION_ID");
                    String deliveryID  = System.currentTimeMillis() + "";

                    GCMIntentService.deliveryMessage(appCtx, deliveryID, "REQUEST_MESSAGE", membershipReqObj, pushRegID);
                }
                // OK means the relay loop ran, not that any member received the text.
                result = Protocol.Result.OK;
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
        // The response goes out only after every member send has been attempted.
        GCMIntentService.deliveryMessage(appCtx, deliveryID, "RESPONSE_MESSAGE", responseMessageObj, requesterPushRegID);
    }
}
