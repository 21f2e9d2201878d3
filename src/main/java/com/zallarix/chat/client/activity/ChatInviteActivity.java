/*
 * Shows an incoming chat invitation over an empty layout while waking the device and playing a
 * notification. onCreate and onNewIntent both pass their intent to initInviteUser. That method
 * reads the room, opener, user and invitee extras, replaces any open invitation dialog with the
 * one Client.invitation returns, and keeps the ringtone that NotificationCenter returns. finish
 * releases the PushWakeLock locks and stops that ringtone before the activity closes.
 */
package com.zallarix.chat.client.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Bundle;

import com.altato.mychildren.R;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.Client;
import com.zallarix.mychildren.NotificationCenter;
import com.zallarix.mychildren.PushWakeLock;
import com.zallarix.mychildren.activity.CommonActivity;

public class ChatInviteActivity extends CommonActivity implements Constants {
    /**
     * Holds the last dialog shown, so a later invitation arriving through onNewIntent can dismiss
     * it first.
     */
    private AlertDialog inviteDialog;
    /**
     * Stays null until notify has run; finish checks for null before stopping it.
     */
    private Ringtone ringtone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity);

        initInviteUser(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the intent that created the
        // activity.
        initInviteUser(intent);
    }

    @Override
    public void finish() {
        // Releases what initInviteUser took through PushWakeLock before the activity closes.
        PushWakeLock.releaseCpuLock();
        PushWakeLock.releaseWakeUp(this);
        if (ringtone != null) {
            try {
                // Errors from stop are ignored so super.finish always runs.
                ringtone.stop();
            } catch (Exception e) {}
        }
        super.finish();
    }

    public void initInviteUser(Intent intent) {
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
        String inviteUserID = intent.getStringExtra("INVITE_USER_ID");
        String invitePushRegistrationID = intent.getStringExtra("INVITE_PUSH_REGISTRATION_ID");
        String inviteNickName = intent.getStringExtra("INVITE_NICK_NAME");
        String inviteText = intent.getStringExtra("INVITE_TEXT");
        // Only one invitation dialog is kept open; the previous one is closed before the new one
        // is built.
        if (inviteDialog != null) {
            inviteDialog.dismiss();
        }
        inviteDialog = Client.invitation(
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
                inviteUserID,
                invitePushRegistrationID,
                inviteNickName,
                inviteText);
        // The field holds the ringtone of the latest notification, which is the one finish stops.
        this.ringtone = NotificationCenter.NotifyMode.notify(this);
    }
}
