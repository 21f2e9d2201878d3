/*
 * Wakes the device and hands the room, opener, user and LEAVE_FORCE extras of the launching intent
 * to Client.userLeaveForceConfirm, then plays a notification sound over an empty layout. Unlike
 * the invite and receive-text activities, it keeps no dialog reference and does not override
 * onNewIntent itself, so initUserLeaveForceUser runs only from onCreate. finish releases the
 * PushWakeLock locks and stops the ringtone before closing.
 */
package com.zallarix.chat.client.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;

import com.altato.mychildren.R;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.Client;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.PushWakeLock;
import com.zallarix.mychildren.activity.CommonActivity;

public class ChatUserLeaveForceActivity extends CommonActivity implements Constants {
    /**
     * Null until initUserLeaveForceUser stores the result of notify; finish skips stopping it
     * while null.
     */
    private Ringtone ringtone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity);

        initUserLeaveForceUser(getIntent());
    }

    @Override
    public void finish() {
        // Releases the wake-up and CPU locks tied to the acquireWakeUp call in
        // initUserLeaveForceUser.
        PushWakeLock.releaseCpuLock();
        PushWakeLock.releaseWakeUp(this);
        if (ringtone != null) {
            try {
                // A failing stop is ignored so that finishing is never blocked.
                ringtone.stop();
            } catch (Exception e) {}
        }
        super.finish();
    }

    public void initUserLeaveForceUser(Intent intent) {
        PushWakeLock.acquireWakeUp(this, true, true, true, true);
        String roomID = intent.getStringExtra("ROOM_ID");
        String roomTitle = intent.getStringExtra("ROOM_TITLE");
        String serverPushRegistrationID = intent.getStringExtra("SERVER_PUSH_REGISTRATION_ID");
        String openerUserID = intent.getStringExtra("OPENER_USER_ID");
        String openerPushRegistrationID = intent.getStringExtra("OPENER_PUSH_REGISTRATION_ID");
        String openerNickName = intent.getStringExtra("OPENER_NICK_NAME");
        String userID = intent.getStringExtra("USER_ID");
        String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
        String userNickName = intent.getStringExtra("USER_NICK_NAME");
        String leaveForceUserID = intent.getStringExtra("LEAVE_FORCE_USER_ID");
        String leaveForcePushRegistrationID = intent.getStringExtra("LEAVE_FORCE_PUSH_REGISTRATION_ID");
        String leaveForceNickName = intent.getStringExtra("LEAVE_FORCE_NICK_NAME");
        String leaveForceReason = intent.getStringExtra("LEAVE_FORCE_REASON");
        // No result is kept from this call, so finish has no dialog to dismiss.
        Client.userLeaveForceConfirm(
                this,
                roomID,
                roomTitle,
                serverPushRegistrationID,
                openerUserID,
                openerPushRegistrationID,
                openerNickName,
                userID,
                userPushRegistrationID,
                userNickName,
                leaveForceUserID,
                leaveForcePushRegistrationID,
                leaveForceNickName,
                leaveForceReason);
        // Stored so that finish can stop the sound when the activity closes.
        this.ringtone = NotificationCenter.NotifyMode.notify(this);
    }
}
