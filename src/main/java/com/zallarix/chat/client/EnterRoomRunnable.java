/*
 * Performs the delayed entry into a newly created room. CreateRoomResponseListener posts it half a
 * second after a successful create-room reply. It takes ROOM_ID from the create result, turns the
 * invite array into a string, and calls Client.entranceRoom with the user and invite details.
 */
package com.zallarix.chat.client;

import android.app.AlertDialog;

import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONArray;
import org.json.JSONObject;

class EnterRoomRunnable implements Runnable {
    final CreateRoomResponseListener outer;
    private final String resultMessage;
    private final boolean afterFinish;
    private final AlertDialog alertDialog;
    private final CommonActivity commonActivity;
    private final String serverPushRegistrationID;
    private final String userID;
    private final String userPushRegistrationID;
    private final String userNickName;
    private final String inviteText;
    private final JSONArray inviteUserListJSONArray;

    EnterRoomRunnable(CreateRoomResponseListener outer, String resultMessage, boolean afterFinish, AlertDialog alertDialog, CommonActivity commonActivity, String serverPushRegistrationID, String userID, String userPushRegistrationID, String userNickName, String inviteText, JSONArray inviteUserListJSONArray) {
        this.outer = outer;
        this.resultMessage = resultMessage;
        this.afterFinish = afterFinish;
        this.alertDialog = alertDialog;
        this.commonActivity = commonActivity;
        this.serverPushRegistrationID = serverPushRegistrationID;
        this.userID = userID;
        this.userPushRegistrationID = userPushRegistrationID;
        this.userNickName = userNickName;
        this.inviteText = inviteText;
        this.inviteUserListJSONArray = inviteUserListJSONArray;
    }

    @Override
    public void run() {
        try {
            // A missing or malformed ROOM_ID throws into the catch, so no entry request is sent.
            JSONObject resultJSONObject = new JSONObject(resultMessage);
            String roomID = resultJSONObject.getString("ROOM_ID");
            String inviteUserList = inviteUserListJSONArray.toString();
            // The dialog is passed only when afterFinish is set; otherwise
            // CreateRoomResponseListener has already dismissed it, and null is passed.
            Client.entranceRoom(afterFinish ? alertDialog : null, commonActivity, roomID, serverPushRegistrationID, userID, userPushRegistrationID, userNickName, inviteText, inviteUserList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
