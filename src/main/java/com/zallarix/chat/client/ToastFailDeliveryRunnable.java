/*
 * Shows a long toast with the fail-delivery string when run; as a Runnable it can be posted to a
 * view or handler, so the toast is made on the UI thread.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

class ToastFailDeliveryRunnable implements Runnable {
    final ChatRoomPushResponseListener outer;
    private final CommonActivity commonActivity;

    ToastFailDeliveryRunnable(ChatRoomPushResponseListener outer, CommonActivity commonActivity) {
        this.outer = outer;
        this.commonActivity = commonActivity;
    }

    @Override
    public void run() {
        commonActivity.toasting(R.string.fail_delivery_message, Toast.LENGTH_LONG);
    }
}
