/*
 * Handles a room invitation request on the server side. The room is looked up through Helper, and
 * the requester must already be a key in the room's member object. Each listed invitee is then
 * pushed a request that names the client InviteUserImpl processor. Only the invitees whose
 * delivery succeeded are broadcast to every current member, under the InvitationUserImpl
 * processor. Every path ends with one response to the requester's push ID, echoing its MESSAGE_ID
 * and COMMAND with a Protocol.Result and a result text.
 */
package com.zallarix.chat.server.processor;

import android.content.Context;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.client.processor.InvitationUserImpl;
import com.zallarix.chat.server.database.Helper;
import com.altato.mychildren.GCMIntentService;
import com.zallarix.mychildren.processor.ProcessorInf;
import com.zallarix.mychildren.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteUserImpl implements ProcessorInf {
    /**
     * 채팅방 초대
     *
     * 1. 클라이언트로부터 채팅방 초대메시지를 수신한다.
     * 2. 이미 Close된 방인 경우에는 실패로 응답한다.
     * 3. Open되어있는 방이면 초대대상자에게 초대메시지를 보내고, 채팅방 입장자 모두에게 초대결과를 전송한다.
     * 4. 전송결과를 요청자에게 응답한다.
     */
    @Override
    public void process(Context appCtx, String jsonMessage) throws Exception {
        // 메시지 파싱
        JSONObject messageObj         = new JSONObject(jsonMessage);
        // MESSAGE_ID and COMMAND are kept only to echo them in the response, so the requester can
        // match it to its request; a missing key makes getLong or getString throw before anything
        // is sent.
        long   messageID              = messageObj.getLong("MESSAGE_ID");
        String requesterPushRegID     = messageObj.getString("REQUESTER_PUSH_REGISTRATION_ID");
        String command                = messageObj.getString("COMMAND");

        String roomID                 = messageObj.getString("ROOM_ID");
        String userID                 = messageObj.getString("USER_ID");
        String userPushRegID          = messageObj.getString("USER_PUSH_REGISTRATION_ID");
        String userNickName           = messageObj.getString("USER_NICK_NAME");
        String inviteText             = messageObj.getString("INVITE_TEXT");
        // Each element must hold INVITE_USER_ID, INVITE_PUSH_REGISTRATION_ID and INVITE_NICK_NAME;
        // an element missing one throws inside the loop, after earlier invitees may already have
        // been sent invitations.
        JSONArray inviteUserArr       = messageObj.getJSONArray("INVITE_USER_LIST");

        // Response Message Setting
        String respondentPushRegID    = GCMIntentService.getRegistrationID(appCtx);
        String resultMessage;
        // Every branch below reassigns both result and resultMessage before the response is built.
        Protocol.Result result = Protocol.Result.UNKNOWN_ERROR;
        result.message(appCtx);

        // -- PROCESSOR -- //
        ChatRoom cr = Helper.getChatRoom(appCtx, roomID);
        // A missing room and a room whose status equals CLOSE's name both get NO_ROOM; any other
        // status, including null, counts as open.
        if (cr == null || ChatRoom.Status.CLOSE.name().equals(cr.status))
        {
            // 존재하지 않거나 Close된 채팅방인 경우에는 요청자에게 채팅방이 없다고 응답한다.
            result = Protocol.Result.NO_ROOM;
            resultMessage = result.message(appCtx);
        }
        else {
            String memberStr = Util.IsNull(cr.member,"{}").toString();
            // The member object is keyed by user ID, and each value holds at least
            // USER_PUSH_REGISTRATION_ID; "{}" is the fallback handed to Util.IsNull for the stored
            // member text.
            JSONObject memberObj = new JSONObject(memberStr);
            // Only a user already in the member object may invite, and the check is by USER_ID key
            // alone.
            if (memberObj.has(userID) == false) {
                // 해당 채팅방에 입장하지 않은 클라이언트의 경우에는
                result = Protocol.Result.NO_ENTRANCE_USER;
                resultMessage = result.message(appCtx);
            }
            else {
                // Collects, in request order, only the invitees whose push delivery reported
                // success; members and the requester hear about this list, not the requested one.
                JSONArray invitedUserArr = new JSONArray(); // 초대한 사용자정보
                for (int i = 0; i < inviteUserArr.length(); i++) {
                    // 초대한 사용자에게 초대메시지를 보낸다.
                    JSONObject userObj         = inviteUserArr.getJSONObject(i);
                    String inviteUserID        = userObj.getString("INVITE_USER_ID");
                    String invitePushRegID     = userObj.getString("INVITE_PUSH_REGISTRATION_ID");
                    String inviteNickName      = userObj.getString("INVITE_NICK_NAME");

                    JSONObject membershipReqObj = new JSONObject();
                    membershipReqObj.put("MESSAGE_ID",                       System.currentTimeMillis());
                    membershipReqObj.put("PROCESSOR",                        com.zallarix.chat.client.processor.InviteUserImpl.class.getCanonicalName());
                    // Set to this device's own registration ID, so an invitee's reply is addressed
                    // back here rather than to the inviter.
                    membershipReqObj.put("REQUESTER_PUSH_REGISTRATION_ID",   respondentPushRegID);
                    membershipReqObj.put("COMMAND",                          Protocol.Command.INVITE_USER);

                    // Room and opener details travel with the invitation because the invitee is
                    // not yet in the member object.
                    membershipReqObj.put("ROOM_ID",                          cr.roomID);
                    membershipReqObj.put("ROOM_TITLE",                       cr.roomTitle);
                    membershipReqObj.put("SERVER_PUSH_REGISTRATION_ID",      cr.serverPushRegistrationID);
                    membershipReqObj.put("OPENER_USER_ID",                   cr.openerUserID);
                    membershipReqObj.put("OPENER_PUSH_REGISTRATION_ID",      cr.openerPushRegistrationID);
                    membershipReqObj.put("OPENER_NICK_NAME",                 cr.openerNickName);
                    membershipReqObj.put("USER_ID",                          userID);
                    membershipReqObj.put("USER_PUSH_REGISTRATION_ID",        userPushRegID);
                    membershipReqObj.put("USER_NICK_NAME",                   userNickName);

                    membershipReqObj.put("INVITE_USER_ID",                   inviteUserID);
                    membershipReqObj.put("INVITE_PUSH_REGISTRATION_ID",      invitePushRegID);
                    membershipReqObj.put("INVITE_NICK_NAME",                 inviteNickName);

                    membershipReqObj.put("INVITE_TEXT",                      inviteText);

                    // The delivery result decides entry into invitedUserArr; a false return skips
                    // that invitee without stopping the loop. Example: three invitees with two
                    // successful sends give a two-entry list.
                    if (GCMIntentService.deliveryMessage(appCtx, "" + System.currentTimeMillis(), "REQUEST_MESSAGE", membershipReqObj, invitePushRegID)) {
                        invitedUserArr.put(userObj);
                    }
                }

                // If no invitation went out, members are not notified and the requester gets
                // UNKNOWN_ERROR; an empty INVITE_USER_LIST also lands here.
                if (invitedUserArr.length() == 0) {
                    result = Protocol.Result.UNKNOWN_ERROR;
                    resultMessage = result.message(appCtx);
                }
                else {
                    // 채팅방 입장자 사용자에게 초대메시지를 보낸다.
                    JSONObject membershipReqObj = new JSONObject();
                    // One object is built once and sent unchanged to every member, so all copies
                    // share this MESSAGE_ID.
                    membershipReqObj.put("MESSAGE_ID",                       System.currentTimeMillis());
                    membershipReqObj.put("PROCESSOR",                        InvitationUserImpl.class.getCanonicalName());
                    membershipReqObj.put("REQUESTER_PUSH_REGISTRATION_ID",   respondentPushRegID);
                    membershipReqObj.put("COMMAND",                          Protocol.Command.INVITATION_USER);

                    membershipReqObj.put("ROOM_ID",                          cr.roomID);
                    membershipReqObj.put("USER_ID",                          userID);
                    membershipReqObj.put("USER_PUSH_REGISTRATION_ID",        userPushRegID);
                    membershipReqObj.put("USER_NICK_NAME",                   userNickName);

                    membershipReqObj.put("INVITE_TEXT",                      inviteText);
                    membershipReqObj.put("INVITE_USER_LIST",                 invitedUserArr);

                    // names() is null for an empty JSONObject, hence the guard. The loop includes
                    // the inviting user, and delivery results here are ignored.
                    JSONArray names = memberObj.names();
                    for (int i = 0; names != null && i < names.length(); i++) {
                        JSONObject userObj = memberObj.getJSONObject(names.getString(i));
                        String pushRegID   = userObj.getString("USER_PUSH_REGISTRATION_ID");
                        String deliveryID  = System.currentTimeMillis() + "";

                        GCMIntentService.deliveryMessage(appCtx, deliveryID, "REQUEST_MESSAGE", membershipReqObj, pushRegID);
                    }

                    result = Protocol.Result.OK;
                    // On success the result text is the serialized array of successfully invited
                    // user objects, as received, rather than a result message.
                    resultMessage = invitedUserArr.toString();
                }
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
        // Sent last, after all invitation and member deliveries have been attempted, to the push
        // ID the request named.
        GCMIntentService.deliveryMessage(appCtx, deliveryID, "RESPONSE_MESSAGE", responseMessageObj, requesterPushRegID);
    }
}
