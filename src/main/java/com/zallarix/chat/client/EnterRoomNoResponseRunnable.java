/*
 * Shows a long toast for an enter-room request that got no response; EnterRoomResponseListener
 * posts it to the root view so it runs on the UI thread.
 */
package com.zallarix.chat.client;

import android.widget.Toast;

import com.altato.mychildren.R;
import com.zallarix.mychildren.activity.CommonActivity;

class EnterRoomNoResponseRunnable implements Runnable {
    final EnterRoomResponseListener outer;
    private final CommonActivity commonActivity;

    EnterRoomNoResponseRunnable(EnterRoomResponseListener outer, CommonActivity commonActivity) {
        this.outer = outer;
        this.commonActivity = commonActivity;
    }

    @Override
    public void run() {
        commonActivity.toasting(R.string.no_response, Toast.LENGTH_LONG);
    }
}
