/*
 * Sends an INVITE_USER request for the users ticked in an invite dialog and reports the server's
 * reply. On click it reads the current ChatUser from the refresh button's tag. It then builds one
 * JSON message holding room, opener, requester and invite text fields, plus an INVITE_USER_LIST
 * array of the checked users. The message goes through PushRequester, with a progress display, to
 * the room's server push registration ID. The reply callback toasts delivery or timeout failures
 * and closes the room on NO_ROOM. On OK it lists the invited nick names and dismisses the dialog.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatUser;
import com.zallarix.chat.Protocol;
import com.zallarix.chat.server.processor.InviteUserImpl;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class InviteClickListener implements View.OnClickListener {
    private final CommonActivity commonActivity;
    private final EditText edtInviteText;
    /**
     * Parallel to userList: entry i is invited when checkedItems[i] is true, so userList needs at
     * least checkedItems.length elements.
     */
    private final boolean[] checkedItems;
    /**
     * Raw list whose elements are cast to ChatUser when read.
     */
    private final List userList;
    /**
     * Closed only after a successful invite.
     */
    private final AlertDialog alertDialog;

    InviteClickListener(CommonActivity activity, EditText text, boolean[] checkedItems, List list, AlertDialog dialog) {
        this.commonActivity = activity;
        this.edtInviteText = text;
        this.checkedItems = checkedItems;
        this.userList = list;
        this.alertDialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The button's tag must already hold the ChatUser of the open room; the whole message is
        // built from it.
        Button btnRefreshChatRoom = (Button) commonActivity.findViewById(R.id.btnRefreshChatRoom);
        final ChatUser chatUser = (ChatUser) btnRefreshChatRoom.getTag();
        String inviteText = edtInviteText.getText().toString();

        // The same millisecond value goes into MESSAGE_ID and is passed to requestWithProgress as
        // the request ID.
        long messageID = System.currentTimeMillis();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MESSAGE_ID", messageID);
            jsonObject.put("PROCESSOR", InviteUserImpl.class.getCanonicalName());
            jsonObject.put("COMMAND", Protocol.Command.INVITE_USER);
            jsonObject.put("ROOM_ID", chatUser.chatRoom.roomID);
            jsonObject.put("ROOM_TITLE", chatUser.chatRoom.roomTitle);
            jsonObject.put("SERVER_PUSH_REGISTRATION_ID", chatUser.chatRoom.serverPushRegistrationID);
            jsonObject.put("OPENER_USER_ID", chatUser.chatRoom.openerUserID);
            jsonObject.put("OPENER_PUSH_REGISTRATION_ID", chatUser.chatRoom.openerPushRegistrationID);
            jsonObject.put("OPENER_NICK_NAME", chatUser.chatRoom.openerNickName);
            jsonObject.put("USER_ID", chatUser.userID);
            jsonObject.put("USER_PUSH_REGISTRATION_ID", chatUser.userPushRegistrationID);
            jsonObject.put("USER_NICK_NAME", chatUser.userNickName);
            jsonObject.put("INVITE_TEXT", inviteText);
            // The requester is the user from USER_ID, so this field repeats
            // USER_PUSH_REGISTRATION_ID.
            jsonObject.put("REQUESTER_PUSH_REGISTRATION_ID", chatUser.userPushRegistrationID);
        } catch (Exception e) {}

        JSONArray inviteUserListJSONArray = new JSONArray();
        // Only ticked entries are added; for example checkedItems {true, false, true} adds users 0
        // and 2. An empty or all-false array sends an empty INVITE_USER_LIST.
        for (int i = 0; i < checkedItems.length; i++) {
            if (checkedItems[i]) {
                String inviteUserID = ((ChatUser) userList.get(i)).userID;
                String invitePushRegistrationID = ((ChatUser) userList.get(i)).userPushRegistrationID;
                String inviteNickName = ((ChatUser) userList.get(i)).userNickName;
                JSONObject inviteUserObject = new JSONObject();
                try {
                    inviteUserObject.put("INVITE_USER_ID", inviteUserID);
                    inviteUserObject.put("INVITE_PUSH_REGISTRATION_ID", invitePushRegistrationID);
                    inviteUserObject.put("INVITE_NICK_NAME", inviteNickName);
                    inviteUserListJSONArray.put(inviteUserObject);
                } catch (Exception e) {}
            }
        }
        try {
            jsonObject.put("INVITE_USER_LIST", inviteUserListJSONArray);
        } catch (Exception e) {}

        String message = jsonObject.toString();

        // 서버에 푸시메시지를 전송하면서, 응답여부를 기다린다.
        PushRequester.getDefault().requestWithProgress(
                messageID,
                "REQUEST_MESSAGE",
                message,
                commonActivity,
                commonActivity.commonHandler,
                chatUser.chatRoom.serverPushRegistrationID,
                new PushRequester.OnPushResponseListener() {
                    @Override
                    public void onPushResponse(boolean deliveryMessage, boolean noResponse,
                                               String responseString) {

                        // Delivery failure is checked before the missing-reply case, so at most
                        // one of these toasts is shown.
                        if (!deliveryMessage) {
                            commonActivity.getRootView().post(new Runnable() {
                                @Override
                                public void run() {
                                    commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
                                }
                            });
                        }
                        else if (noResponse) {
                            commonActivity.getRootView().post(new Runnable() {
                                @Override
                                public void run() {
                                    commonActivity.toasting(R.string.no_response, Toast.LENGTH_LONG);
                                }
                            });
                        }
                        else {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
                                String resultMessage = jsonObject.getString("RESULT_MESSAGE");
                                // NO_ROOM also triggers the room-close broadcast; its message is
                                // then toasted by the else branch below.
                                if (result == Protocol.Result.NO_ROOM) {
                                    Client.sendCloseRoomBroadcast(commonActivity, chatUser.chatRoom.roomID);
                                }
                                if (result == Protocol.Result.OK) {
                                    // On OK, RESULT_MESSAGE is itself a JSON array of the invited
                                    // users rather than plain text.
                                    JSONArray invitedUserListJSONArray = new JSONArray(resultMessage);
                                    String invitedNickName = "";
                                    // Builds a quoted, comma-separated list: for nick names A and
                                    // B the loop yields 'A', 'B', leaving out the separator after
                                    // the last entry; an empty array leaves the string empty.
                                    for (int i = 0; i < invitedUserListJSONArray.length(); i++) {
                                        invitedNickName = invitedNickName + "'" +
                                                invitedUserListJSONArray.getJSONObject(i).getString("INVITE_NICK_NAME") + "'" +
                                            (i == (invitedUserListJSONArray.length() - 1) ? "" : ", ");
                                    }
                                    // A null Locale makes String.format apply no localization to
                                    // the format.
                                    commonActivity.toasting(String.format((Locale) null, commonActivity.getString(R.string.chat_room_invited_user_list_format), invitedNickName), Toast.LENGTH_LONG);
                                    // Dismissed only on success, so after an error the ticks and
                                    // text remain for another try.
                                    alertDialog.dismiss();
                                }
                                else {
                                    commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
                                }
                            } catch (Exception e) {
                                // Malformed replies only print a stack trace; the user sees no
                                // toast.
                                e.printStackTrace();
                            }
                        }
                    }
                }, null);
    }
}
