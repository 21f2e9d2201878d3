/*
 * Handles the reply to a close-room request for one room the user opened. Whatever the reply flags
 * say, it removes the room and its messages from the local database and drops the room from the
 * shared pending-delete list. It then either reports completion to the caller's listener or
 * schedules the next deletion pass. The list is shared with DeleteRoomRunnable and
 * Client.deleteRoom, so the list shrinking is what ends the chain.
 */
package com.zallarix.chat.client;

import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.client.database.Helper;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import java.util.ArrayList;

class CloseRoomResponseListener implements PushRequester.OnPushResponseListener {
    final DeleteRoomRunnable outer;
    private final CommonActivity commonActivity;
    private final ChatRoom chatRoom;
    private final ArrayList deleteRoomList;
    private final PushRequester.OnPushResponseListener onPushResponseListener;
    private final String userID;
    private final String userPushRegistrationID;
    private final String userNickName;

    CloseRoomResponseListener(DeleteRoomRunnable outer, CommonActivity commonActivity, ChatRoom chatRoom, ArrayList deleteRoomList, PushRequester.OnPushResponseListener onPushResponseListener, String userID, String userPushRegistrationID, String userNickName) {
        this.outer = outer;
        this.commonActivity = commonActivity;
        this.chatRoom = chatRoom;
        this.deleteRoomList = deleteRoomList;
        this.onPushResponseListener = onPushResponseListener;
        this.userID = userID;
        this.userPushRegistrationID = userPushRegistrationID;
        this.userNickName = userNickName;
    }

    @Override
    public void onPushResponse(boolean deliveryMessage, boolean noResponse, String responseString) {
        // 로컬 DB로 부텆 정보를 삭제한다.
        Helper.delChatRoom(commonActivity, chatRoom.roomID);
        Helper.delAllMessage(commonActivity, chatRoom.roomID);
        // 삭제된 방을 리스트에서 제외 시킨다.
        deleteRoomList.remove(chatRoom);
        // 더이상 비동기 작업이 없는 경우라면 리스너에 종료를 알려준다.
        if(deleteRoomList.size() == 0){
            if (onPushResponseListener != null) {
                onPushResponseListener.onPushResponse(true, false, null);
            }
        }else{ // 그렇지 않다면 0.1초 후에 다시 비동기 삭제 Request를 한다.
            // Otherwise the same, now shorter, list goes back to Client.deleteRoom after 100 ms on
            // the activity's handler, so rooms are handled one per pass.
            commonActivity.commonHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    Client.deleteRoom(commonActivity, deleteRoomList, userID, userPushRegistrationID, userNickName, onPushResponseListener);
                }
            }, 100);
        }
    }
}
