/*
 * Shows a long toast saying the create-room message could not be delivered;
 * CreateRoomResponseListener posts it to the root view so the toast is made on the UI thread.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

class CreateRoomFailDeliveryRunnable implements Runnable {
    final CreateRoomResponseListener outer;
    private final CommonActivity commonActivity;

    CreateRoomFailDeliveryRunnable(CreateRoomResponseListener outer, CommonActivity commonActivity) {
        this.outer = outer;
        this.commonActivity = commonActivity;
    }

    @Override
    public void run() {
        commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
    }
}
