/*
 * Shows a received chat message in a dialog while waking the device and playing a notification
 * sound. onCreate and onNewIntent both route their intent to initReceiveText. It reads the room,
 * sender, text and type extras, dismisses any earlier dialog and keeps the one Client.receiveText
 * returns. finish releases the wake locks and stops the ringtone.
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

public class ChatReceiveTextActivity extends CommonActivity implements Constants {
    /**
     * Kept so that a later message can close the earlier dialog before showing its own.
     */
    private AlertDialog receiveTextDialog;
    private Ringtone ringtone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_activity);

        initReceiveText(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        initReceiveText(intent);
    }

    @Override
    public void finish() {
        PushWakeLock.releaseCpuLock();
        PushWakeLock.releaseWakeUp(this);
        if (ringtone != null) {
            try {
                // Exceptions from stop are ignored so super.finish still runs.
                ringtone.stop();
            } catch (Exception e) {}
        }
        super.finish();
    }

    public void initReceiveText(Intent intent) {
        PushWakeLock.acquireWakeUp(this, true, true, true, true);
        String roomID = intent.getStringExtra("ROOM_ID");
        String userID = intent.getStringExtra("USER_ID");
        String userPushRegistrationID = intent.getStringExtra("USER_PUSH_REGISTRATION_ID");
        String userNickName = intent.getStringExtra("USER_NICK_NAME");
        String text = intent.getStringExtra("TEXT");
        String type = intent.getStringExtra("TYPE");
        if (receiveTextDialog != null) {
            receiveTextDialog.dismiss();
        }
        receiveTextDialog = Client.receiveText(
                this,
                roomID,
                userID,
                userPushRegistrationID,
                userNickName,
                text,
                type);
        // Replaces the stored ringtone with the latest one, which finish stops.
        this.ringtone = NotificationCenter.NotifyMode.notify(this);
    }
}
