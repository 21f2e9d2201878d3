/*
 * Turns a push reply about a chat room into feedback for the user, then passes the same reply on
 * to an optional wrapped listener. A failed delivery or a missing reply each post a long toast to
 * the root view. Otherwise the reply is read as JSON with RESULT and RESULT_MESSAGE. A NO_ROOM
 * result also broadcasts that the room is closed, any non-OK result toasts the server's message,
 * and OK sends an ordered broadcast carrying RESULT_MESSAGE as the chat room data.
 */
package com.zallarix.chat.client;

import android.content.Intent;
import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.chat.Protocol;
import com.zallarix.mychildren.PushRequester;
import com.zallarix.mychildren.activity.CommonActivity;

import org.json.JSONObject;

class ChatRoomPushResponseListener implements PushRequester.OnPushResponseListener {
    private final CommonActivity commonActivity;
    /**
     * The room that is closed through Client.sendCloseRoomBroadcast when the server answers
     * NO_ROOM.
     */
    private final String roomID;
    /**
     * May be null; when set it is called last, after this class has handled the reply, with the
     * unchanged arguments.
     */
    private final PushRequester.OnPushResponseListener onPushResponseListener;

    ChatRoomPushResponseListener(CommonActivity activity, String roomID, PushRequester.OnPushResponseListener listener) {
        this.commonActivity = activity;
        this.roomID = roomID;
        this.onPushResponseListener = listener;
    }

    @Override
    public void onPushResponse(boolean deliveryMessage, boolean noResponse,
                               String responseString) {
        // Delivery failure is checked before noResponse, so when delivery failed the noResponse
        // flag is never looked at and only one toast shows.
        if (!deliveryMessage) {
            // The toast is posted to the root view so it runs on the UI thread, whatever thread
            // delivers the response.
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
                // valueOf throws on an unknown RESULT name and getString throws on a missing key;
                // both end in the catch below, which only prints the trace, so no toast or
                // broadcast follows.
                Protocol.Result result = Protocol.Result.valueOf(jsonObject.getString("RESULT"));
                String resultMessage = jsonObject.getString("RESULT_MESSAGE");
                if (result == Protocol.Result.NO_ROOM) {
                    Client.sendCloseRoomBroadcast(commonActivity, roomID);
                }
                if (result != Protocol.Result.OK) {
                    commonActivity.toasting(resultMessage, Toast.LENGTH_LONG);
                }
                else {
                    // setPackage limits the ordered broadcast to receivers inside this app's
                    // package.
                    Intent chatRoomIntent = new Intent("android.intent.action.chat.chat_room");
                    chatRoomIntent.setPackage(commonActivity.getPackageName());
                    chatRoomIntent.putExtra("CHAT_ROOM", resultMessage);
                    commonActivity.sendOrderedBroadcast(chatRoomIntent, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached in every branch, including after a parse failure, so the wrapped listener always
        // sees the raw reply.
        if (onPushResponseListener != null) {
            onPushResponseListener.onPushResponse(deliveryMessage, noResponse, responseString);
        }
    }

}
