/*
 * Reacts to the reply of a per-room request made during bulk deletion by scheduling a
 * DeleteRoomRunnable for the same room 100 ms later on the activity's handler. The reply's flags
 * and body are ignored, so local deletion goes ahead whether or not the request was delivered or
 * answered.
 */
package com.zallarix.chat.client;

import com.zallarix.chat.ChatRoom;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.ArrayList;

class DeleteRoomListener implements PushRequester.OnPushResponseListener {
    private final CommonActivity commonActivity;
    private final ChatRoom chatRoom;
    private final String userID;
    private final String userPushRegistrationID;
    private final ArrayList deleteRoomList;
    private final PushRequester.OnPushResponseListener onPushResponseListener;
    private final String userNickName;

    DeleteRoomListener(CommonActivity commonActivity, ChatRoom chatRoom, String userID, String userPushRegistrationID, ArrayList deleteRoomList, PushRequester.OnPushResponseListener onPushResponseListener, String userNickName) {
        this.commonActivity = commonActivity;
        this.chatRoom = chatRoom;
        this.userID = userID;
        this.userPushRegistrationID = userPushRegistrationID;
        this.deleteRoomList = deleteRoomList;
        this.onPushResponseListener = onPushResponseListener;
        this.userNickName = userNickName;
    }

    @Override
    public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
        // Posting moves the work to a later handler pass instead of running it inside this
        // callback. DeleteRoomRunnable then chooses between closing the room on the server and
        // deleting it only locally.
        commonActivity.commonHandler.postDelayed(new DeleteRoomRunnable(this, chatRoom, userID, commonActivity, userPushRegistrationID, deleteRoomList, onPushResponseListener, userNickName), 100);
    }
}
