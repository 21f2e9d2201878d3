package com.zallarix.chat.client;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.ArrayList;

/**
 * Handles one room of a batch delete. A room this user opened is closed on the server first; any
 * other room is only removed locally.
 */
class DeleteRoomRunnable implements Runnable {
    final DeleteRoomListener outer;
    private final ChatRoom chatRoom;
    private final String userID;
    private final CommonActivity commonActivity;
    private final String userPushRegistrationID;
    private final ArrayList deleteRoomList;
    private final PushRequester.OnPushResponseListener onPushResponseListener;
    private final String userNickName;

    DeleteRoomRunnable(DeleteRoomListener outer, ChatRoom chatRoom, String userID, CommonActivity commonActivity, String userPushRegistrationID, ArrayList deleteRoomList, PushRequester.OnPushResponseListener onPushResponseListener, String userNickName) {
        this.outer = outer;
        this.chatRoom = chatRoom;
        this.userID = userID;
        this.commonActivity = commonActivity;
        this.userPushRegistrationID = userPushRegistrationID;
        this.deleteRoomList = deleteRoomList;
        this.onPushResponseListener = onPushResponseListener;
        this.userNickName = userNickName;
    }

    /**
     * The equals call throws if the room has no opener ID. A null userID simply counts as "not the
     * opener".
     */
    @Override
    public void run() {
        // 다른 사람에 의해 만들어진 방일 경우는 닫지 않는다.
        if(chatRoom.openerUserID.equals(userID)){ // 자신이 연 방인가? 그렇다면 닫아야 한다.
            // Local deletion and moving on to the next room happen in CloseRoomResponseListener
            // once the close request answers, not here.
            Client.closeRoom(commonActivity, chatRoom.roomID, chatRoom.serverPushRegistrationID, userID, userPushRegistrationID, true, new CloseRoomResponseListener(this, commonActivity, chatRoom, deleteRoomList, onPushResponseListener, userID, userPushRegistrationID, userNickName));
        }else{ // 그렇지 않다면 닫으라는 요청이 없었음을 알고, 그냥 지운다.
            // 로컬 DB로 부텆 정보를 삭제한다.
            Helper.delChatRoom(commonActivity, chatRoom.roomID);
            Helper.delAllMessage(commonActivity, chatRoom.roomID);
            // 삭제된 방을 리스트에서 제외 시킨다.
            deleteRoomList.remove(chatRoom);
            // 더이상 비동기 작업이 없는 경우라면 리스너에 종료를 알려준다.
            if(deleteRoomList.size() == 0){
                // The caller's listener may be null. When present, it is told the batch finished
                // with success flags and a null response string.
                if (onPushResponseListener != null) {
                    onPushResponseListener.onPushResponse(true, false, null);
                }
            }else{ // 그렇지 않다면 0.1초 후에 다시 비동기 삭제 Request를 한다.
                // This runnable's own list reference is passed on, so the next step continues from
                // whatever is left after this removal.
                commonActivity.commonHandler.postDelayed(new DeleteNextRoomRunnable(this, commonActivity, deleteRoomList, userID, userPushRegistrationID, userNickName, onPushResponseListener), 100);
            }
        }
    }
}
