/*
 * Shows a long toast saying the enter-room message could not be delivered;
 * EnterRoomResponseListener posts it to the root view so the toast is made on the UI thread.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

class EnterRoomFailDeliveryRunnable implements Runnable {
    final EnterRoomResponseListener outer;
    private final CommonActivity commonActivity;

    EnterRoomFailDeliveryRunnable(EnterRoomResponseListener outer, CommonActivity commonActivity) {
        this.outer = outer;
        this.commonActivity = commonActivity;
    }

    @Override
    public void run() {
        commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
    }
}
