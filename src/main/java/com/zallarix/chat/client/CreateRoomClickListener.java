/*
 * Builds and sends a create-room request when the dialog button is clicked. It fills in a default
 * title and nickname when the fields are empty, and remembers a typed nickname in preferences. It
 * packs the request as JSON keyed by a millisecond message ID and sends it through PushRequester
 * to the server's push registration ID. The reply goes to a CreateRoomResponseListener, which
 * carries the invite text, checked users and dialog forward so that invitations and room entry can
 * follow.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.altato.mychildren.R;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.server.processor.CreateRoomImpl;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;
import com.zallarix.mychildren.util.Util;

import java.util.List;

import org.json.JSONObject;

class CreateRoomClickListener implements View.OnClickListener {
    private final CommonActivity commonActivity;
    private final EditText edtRoomTitle;
    private final EditText edtNickName;
    private final SharedPreferences pref;
    private final String userPushRegistrationID;
    private final String serverPushRegistrationID;
    private final EditText edtInviteText;
    private final boolean[] checkedItems;
    private final List userList;
    private final boolean afterFinish;
    private final AlertDialog alertDialog;

    CreateRoomClickListener(CommonActivity commonActivity, EditText edtRoomTitle, EditText edtNickName, SharedPreferences pref, String userPushRegistrationID, String serverPushRegistrationID, EditText edtInviteText, boolean[] checkedItems, List userList, boolean afterFinish, AlertDialog alertDialog) {
        this.commonActivity = commonActivity;
        this.edtRoomTitle = edtRoomTitle;
        this.edtNickName = edtNickName;
        this.pref = pref;
        this.userPushRegistrationID = userPushRegistrationID;
        this.serverPushRegistrationID = serverPushRegistrationID;
        this.edtInviteText = edtInviteText;
        this.checkedItems = checkedItems;
        this.userList = userList;
        this.afterFinish = afterFinish;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        // The device ID serves as the user ID in the request and is passed on to the response
        // listener.
        String userID = Util.getDeviceID(commonActivity);
        String roomTitle;
        String _roomTitle = edtRoomTitle.getText().toString();
        // Only an exactly empty string triggers the default; input made only of spaces is kept as
        // typed.
        if("".equals(_roomTitle)){
            // 방제목이 없는 경우
            roomTitle = commonActivity.getString(R.string.chat_no_room_title);
        }else{
            roomTitle = _roomTitle;
        }
        String userNickName;
        String _userNickName = edtNickName.getText().toString();
        if("".equals(_userNickName)){
            // 사용자가 입력한 이름이 없는 경우
            userNickName = commonActivity.getString(R.string.chat_no_name);
        }else{
            // 자주쓰는 사용자 닉네임을 갱신한다.
            userNickName = _userNickName;
            // Only a typed nickname is saved under CHAT_NICK_NAME, so the default name never
            // overwrites a remembered one. commit writes synchronously.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("CHAT_NICK_NAME", userNickName);
            editor.commit();
        }

        // The current time in milliseconds is the message ID. It is put in the JSON and also
        // passed as the first argument of requestWithProgress.
        long messageID = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        // A failing put is swallowed, so the message can go out holding only the keys added before
        // the failure.
        try {
            // 메시지방 생성에 필요한 정보들을 json으로 만든다.
            jsonObject.put("MESSAGE_ID", messageID);
            jsonObject.put("PROCESSOR", CreateRoomImpl.class.getCanonicalName());
            jsonObject.put("COMMAND", Protocol.Command.CREATE_ROOM);
            jsonObject.put("ROOM_TITLE", roomTitle);
            jsonObject.put("USER_ID", userID);
            jsonObject.put("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
            jsonObject.put("USER_NICK_NAME", userNickName);
            // The user's own registration ID is sent twice: once as the member's ID and once as
            // the requester's.
            jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", userPushRegistrationID);
        } catch (Exception e) {
            // 예외는 무시한다.
        }
        String message = jsonObject.toString();

        // 진행 상황과 응답을 리스너로 받는다.
        PushRequester.getDefault().requestWithProgress(messageID, "REQUEST_MESSAGE", message, commonActivity, commonActivity.commonHandler, serverPushRegistrationID, new CreateRoomResponseListener(this, commonActivity, edtInviteText, checkedItems, userList, afterFinish, alertDialog, serverPushRegistrationID, userID, userPushRegistrationID, userNickName), null);
    }
}
