/*
 * Handles the server's reply to a create-room request. A delivery failure or a missing response
 * each posts a toast runnable to the root view. A real reply is parsed as JSON holding RESULT and
 * RESULT_MESSAGE. On OK it turns the checked users into a JSON invite list, closes the dialog
 * unless afterFinish is set, and schedules an EnterRoomRunnable half a second later with the
 * result message, which carries the new room's details. Any other result is shown as a toast.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.zallarix.chat.ChatUser;
import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CreateRoomResponseListener implements PushRequester.OnPushResponseListener {
    final CreateRoomClickListener outer;
    private final CommonActivity commonActivity;
    private final EditText edtInviteText;
    private final boolean[] checkedItems;
    private final List userList;
    private final boolean afterFinish;
    private final AlertDialog alertDialog;
    private final String serverPushRegistrationID;
    private final String userID;
    private final String userPushRegistrationID;
    private final String userNickName;

    CreateRoomResponseListener(CreateRoomClickListener outer, CommonActivity commonActivity, EditText edtInviteText, boolean[] checkedItems, List userList, boolean afterFinish, AlertDialog alertDialog, String serverPushRegistrationID, String userID, String userPushRegistrationID, String userNickName) {
        this.outer = outer;
        this.commonActivity = commonActivity;
        this.edtInviteText = edtInviteText;
        this.checkedItems = checkedItems;
        this.userList = userList;
        this.afterFinish = afterFinish;
        this.alertDialog = alertDialog;
        this.serverPushRegistrationID = serverPushRegistrationID;
        this.userID = userID;
        this.userPushRegistrationID = userPushRegistrationID;
        this.userNickName = userNickName;
    }

    @Override
    public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
        // Delivery failure is checked first, so noResponse matters only when the message was
        // delivered.
        if (!deliveryMessage) { // 전달 오류가 있는 경우.
            commonActivity.getRootView().post(new CreateRoomFailDeliveryRunnable(this, commonActivity));
        } else if (noResponse) { // 응답이 없는 경우.
            commonActivity.getRootView().post(new CreateRoomNoResponseRunnable(this, commonActivity));
        } else { // 응답을 받은 경우 json을 분석한다.
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // valueOf throws for a RESULT name outside Protocol.Result, which lands in the
                // catch below with no message to the user.
                Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
                String resultMessage = jsonObject.getString("RESULT_MESSAGE");
                if (result == Protocol.Result.OK) {
                    // 초대할 사용자들의 메시지를 json으로 짜맞춘다.
                    String inviteText = edtInviteText.getText().toString();
                    JSONArray inviteUserListJSONArray = new JSONArray();
                    // checkedItems and userList are parallel, so index i names the same user in
                    // both, and checkedItems must not be longer than userList. For example,
                    // checkedItems {false, true, true} invites users 1 and 2.
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            JSONObject inviteUserJSONObject = new JSONObject();
                            inviteUserJSONObject.put("INVITE_USER_ID", ((ChatUser) userList.get(i)).userID);
                            inviteUserJSONObject.put("INVITE_PUSH_REGISTRATION_ID", ((ChatUser) userList.get(i)).userPushRegistrationID);
                            inviteUserJSONObject.put("INVITE_NICK_NAME", ((ChatUser) userList.get(i)).userNickName);
                            inviteUserListJSONArray.put(inviteUserJSONObject);
                        }
                    }

                    // When afterFinish is set, the dialog stays open here and EnterRoomRunnable
                    // hands it to Client.entranceRoom instead.
                    if (!afterFinish) {
                        alertDialog.dismiss();
                    }

                    // 자신의 새로운 채팅방 입장 메시지. 0.5초 후에 입장한다.
                    commonActivity.commonHandler.postDelayed(new EnterRoomRunnable(this, resultMessage, afterFinish, alertDialog, commonActivity, serverPushRegistrationID, userID, userPushRegistrationID, userNickName, inviteText, inviteUserListJSONArray), 500);
                } else {
                    // A non-OK result shows the server's message text directly, called here rather
                    // than posted to the root view.
                    commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
