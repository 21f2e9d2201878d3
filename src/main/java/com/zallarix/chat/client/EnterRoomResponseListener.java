/*
 * Handles the server's reply to an enter-room request and opens the chat screen on success. A
 * delivery failure or a missing response each posts a toast runnable to the root view. A real
 * reply is parsed for RESULT and RESULT_MESSAGE. NO_ROOM first broadcasts that the room closed,
 * and any non-OK result is toasted. OK parses RESULT_MESSAGE as a JSON room record, whose fields,
 * together with the user and invite details held here, become extras for a ChatActivity intent.
 */
package com.zallarix.chat.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.zallarix.chat.Protocol;
import com.zallarix.chat.client.activity.ChatActivity;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

class EnterRoomResponseListener implements PushRequester.OnPushResponseListener {
    private final CommonActivity commonActivity;
    private final String roomID;
    /**
     * Dialog that started the entry. When not null, it is dismissed and the calling activity is
     * finished on success.
     */
    private final DialogInterface callDialog;
    private final String userID;
    private final String userPushRegistrationID;
    private final String userNickName;
    private final String inviteText;
    private final String inviteUserListString;

    EnterRoomResponseListener(CommonActivity commonActivity, String roomID, DialogInterface callDialog, String userID, String userPushRegistrationID, String userNickName, String inviteText, String inviteUserListString) {
        this.commonActivity = commonActivity;
        this.roomID = roomID;
        this.callDialog = callDialog;
        this.userID = userID;
        this.userPushRegistrationID = userPushRegistrationID;
        this.userNickName = userNickName;
        this.inviteText = inviteText;
        this.inviteUserListString = inviteUserListString;
    }

    @Override
    public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
        if (!deliveryMessage) { // 전달 오류가 있는 경우.
            commonActivity.getRootView().post(new EnterRoomFailDeliveryRunnable(this, commonActivity));
        } else if (noResponse) { // 응답이 없는 경우.
            commonActivity.getRootView().post(new EnterRoomNoResponseRunnable(this, commonActivity));
        } else { // 응답이 있는 경우.
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
                String resultMessage = jsonObject.getString("RESULT_MESSAGE");
                // NO_ROOM both broadcasts the closure and, since it is not OK, also reaches the
                // toast below.
                if (result == Protocol.Result.NO_ROOM) {
                    // 방이 삭제되었을 경우 방 닫힘을 브로드캐스트한다.
                    Client.sendCloseRoomBroadcast(commonActivity, roomID);
                }

                if (result != Protocol.Result.OK) {
                    commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
                } else {
                    // The dialog and activity are closed before RESULT_MESSAGE is parsed, so a
                    // malformed room record still leaves them closed and no chat screen opens.
                    if (callDialog != null) {
                        callDialog.dismiss();
                        commonActivity.finish();
                    }
                    // On OK, RESULT_MESSAGE is itself a JSON string. Every field below is read
                    // with getString, so a missing key throws and ChatActivity is not started.
                    JSONObject resultJSONObject = new JSONObject(resultMessage);
                    // This local roomID comes from the server and shadows the field, which is used
                    // only for the NO_ROOM broadcast.
                    String roomID = resultJSONObject.getString("ROOM_ID");
                    String roomTitle = resultJSONObject.getString("ROOM_TITLE");
                    String serverPushRegistrationID = resultJSONObject.getString("SERVER_PUSH_REGISTRATION_ID");
                    String openerUserID = resultJSONObject.getString("OPENER_USER_ID");
                    String openerPushRegistrationID = resultJSONObject.getString("OPENER_PUSH_REGISTRATION_ID");
                    String openerNickName = resultJSONObject.getString("OPENER_NICK_NAME");
                    String member = resultJSONObject.getString("MEMBER");
                    String status = resultJSONObject.getString("STATUS");
                    String registTime = resultJSONObject.getString("REGIST_TIME");

                    Intent chatActivityIntent = new Intent(commonActivity, ChatActivity.class);
                    // NEW_TASK allows starting from a non-activity context. CLEAR_TOP with
                    // SINGLE_TOP reuses a ChatActivity already on the stack, removing the
                    // activities above it, instead of stacking a second one.
                    chatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    chatActivityIntent.putExtra("ROOM_ID", roomID);
                    chatActivityIntent.putExtra("ROOM_TITLE", roomTitle);
                    chatActivityIntent.putExtra("SERVER_PUSH_REGISTRATION_ID", serverPushRegistrationID);
                    chatActivityIntent.putExtra("OPENER_USER_ID", openerUserID);
                    chatActivityIntent.putExtra("OPENER_PUSH_REGISTRATION_ID", openerPushRegistrationID);
                    chatActivityIntent.putExtra("OPENER_NICK_NAME", openerNickName);
                    chatActivityIntent.putExtra("MEMBER", member);
                    chatActivityIntent.putExtra("STATUS", status);
                    chatActivityIntent.putExtra("REGIST_TIME", registTime);

                    // User identity and invite details come from this listener's fields, not from
                    // the reply, so ChatActivity gets them exactly as passed at construction.
                    chatActivityIntent.putExtra("USER_ID", userID);
                    chatActivityIntent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
                    chatActivityIntent.putExtra("USER_NICK_NAME", userNickName);
                    chatActivityIntent.putExtra("INVITE_TEXT", inviteText);
                    chatActivityIntent.putExtra("INVITE_USER_LIST", inviteUserListString);

                    commonActivity.startActivity(chatActivityIntent);
                }
            } catch (Exception e) {
                // Parse errors are only logged; the user sees no message.
                e.printStackTrace();
            }
        }
    }
}
