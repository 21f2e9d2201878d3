/*
 * Restarts deletion for the rooms still in the shared list by calling Client.deleteRoom with the
 * same user details and final listener. DeleteRoomRunnable posts it 100 ms after it removes a room
 * the user did not open, so each room is handled in its own later handler pass.
 */
package com.zallarix.chat.client;

import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.ArrayList;

class DeleteNextRoomRunnable implements Runnable {
    final DeleteRoomRunnable outer;
    private final CommonActivity commonActivity;
    private final ArrayList deleteRoomList;
    private final String userID;
    private final String userPushRegistrationID;
    private final String userNickName;
    private final PushRequester.OnPushResponseListener onPushResponseListener;


    DeleteNextRoomRunnable(DeleteRoomRunnable outer, CommonActivity commonActivity, ArrayList deleteRoomList, String userID, String userPushRegistrationID, String userNickName, PushRequester.OnPushResponseListener onPushResponseListener) {
        this.outer = outer;
        this.commonActivity = commonActivity;
        this.deleteRoomList = deleteRoomList;
        this.userID = userID;
        this.userPushRegistrationID = userPushRegistrationID;
        this.userNickName = userNickName;
        this.onPushResponseListener = onPushResponseListener;
    }

    @Override
    public void run() {
        // The list passed here is the same instance earlier steps shrank, so it already lacks the
        // rooms removed so far.
        Client.deleteRoom(commonActivity, deleteRoomList, userID, userPushRegistrationID, userNickName, onPushResponseListener);
    }
}
