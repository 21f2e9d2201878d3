/*
 * Turns chat push events, delivered as broadcasts, into something the user sees. onReceive matches
 * the intent action against eight fixed strings and hands the intent to one handler method.
 * Invites, incoming user text and forced-removal notices are copied extra by extra into a new
 * intent that starts a dedicated activity. Entrance, departure, invitation-list, forced-departure
 * and room-closed events are formatted into one sentence and passed to notifyMessage. The handlers
 * share no state; all their input comes from the broadcast's string extras, the app's string
 * resources and, for text, the local room store reached through Helper.
 */
package com.zallarix.chat.client.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.altato.mychildren.R;
import com.zallarix.chat.ChatRoom;
import com.zallarix.chat.Constants;
import com.zallarix.chat.client.activity.ChatInviteActivity;
import com.zallarix.chat.client.activity.ChatReceiveTextActivity;
import com.zallarix.chat.client.activity.ChatUserLeaveForceActivity;
import com.zallarix.chat.client.database.Helper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Constants so that NOTIFICATION_SENDTEXT_ID can be used without qualification; it
 * holds no fields, so one instance can handle any broadcast.
 */
public class MessageReceiver extends BroadcastReceiver implements Constants {

    /**
     * Compares the action with each known string in turn and calls at most one handler. The
     * literal is on the left of equals, so a null action matches nothing, and actions not listed
     * are ignored without any log.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if ( "android.intent.action.chat.invite_user".equals(intent.getAction()) ) {
            // Each handler call is wrapped on its own, so a thrown exception, such as a
            // JSONException from malformed invitation data, is only printed and never escapes
            // onReceive.
            try {
                this.inviteUser(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.invitation_user".equals(intent.getAction()) ) {
            try {
                this.invitationUser(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.user_entrance".equals(intent.getAction()) ) {
            try {
                this.userEntrance(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.send_text".equals(intent.getAction()) ) {
            try {
                this.sendText(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.user_leave".equals(intent.getAction()) ) {
            try {
                this.userLeave(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.user_leave_force".equals(intent.getAction()) ) {
            try {
                this.userLeaveForce(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.user_leaved_force".equals(intent.getAction()) ) {
            try {
                this.userLeavedForce(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        if ( "android.intent.action.chat.close_room".equals(intent.getAction()) ) {
            try {
                this.closeRoom(context,intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Relays an invitation to ChatInviteActivity. The room, opener, user and invitee extras are
     * read and written back under the same keys, so the activity sees exactly what the push
     * carried, with only the invite text possibly replaced; extras that are missing arrive as null
     * and are forwarded as null.
     */
    public void inviteUser(Context context, Intent pushIntent) {

        String roomID                       = pushIntent.getStringExtra( "ROOM_ID" );
        String roomTitle                    = pushIntent.getStringExtra( "ROOM_TITLE" );
        String serverPushRegistrationID     = pushIntent.getStringExtra( "SERVER_PUSH_REGISTRATION_ID" );

        String openerUserID                 = pushIntent.getStringExtra( "OPENER_USER_ID" );
        String openerPushRegistrationID     = pushIntent.getStringExtra( "OPENER_PUSH_REGISTRATION_ID" );
        String openerNickName               = pushIntent.getStringExtra( "OPENER_NICK_NAME" );

        String userID                       = pushIntent.getStringExtra( "USER_ID" );
        String userPushRegistrationID       = pushIntent.getStringExtra( "USER_PUSH_REGISTRATION_ID" );
        String userNickName                 = pushIntent.getStringExtra( "USER_NICK_NAME" );

        String inviteUserID                 = pushIntent.getStringExtra( "INVITE_USER_ID" );
        String invitePushRegistrationID     = pushIntent.getStringExtra( "INVITE_PUSH_REGISTRATION_ID" );
        String inviteNickName               = pushIntent.getStringExtra( "INVITE_NICK_NAME" );

        String inviteText = pushIntent.getStringExtra( "INVITE_TEXT" );
        // Only an empty text gets the default resource string; a missing extra stays null, because
        // equals on the literal returns false for null.
        if ( "".equals(inviteText) ) {
            inviteText = context.getString(R.string.chat_invite_no_text);
        }

        Intent inviteUserActivityIntent =
        new Intent(context, ChatInviteActivity.class);
        // A receiver context is not an activity, so NEW_TASK is needed to start one from here. If
        // an invite screen already exists in the task, CLEAR_TOP closes the activities above it
        // and SINGLE_TOP hands the new intent to that instance instead of creating another.
        inviteUserActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK   |
                                          Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                          Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Keys are copied one to one, so the activity has to read the very same names.
        inviteUserActivityIntent.putExtra("ROOM_ID"                    , roomID);
        inviteUserActivityIntent.putExtra("ROOM_TITLE"                 , roomTitle);
        inviteUserActivityIntent.putExtra("SERVER_PUSH_REGISTRATION_ID", serverPushRegistrationID);

        inviteUserActivityIntent.putExtra("OPENER_USER_ID"             , openerUserID);
        inviteUserActivityIntent.putExtra("OPENER_PUSH_REGISTRATION_ID", openerPushRegistrationID);
        inviteUserActivityIntent.putExtra("OPENER_NICK_NAME"           , openerNickName);

        inviteUserActivityIntent.putExtra("USER_ID"                    , userID);
        inviteUserActivityIntent.putExtra("USER_PUSH_REGISTRATION_ID"  , userPushRegistrationID);
        inviteUserActivityIntent.putExtra("USER_NICK_NAME"             , userNickName);

        inviteUserActivityIntent.putExtra("INVITE_USER_ID"                    , inviteUserID);
        inviteUserActivityIntent.putExtra("INVITE_PUSH_REGISTRATION_ID"       , invitePushRegistrationID);
        inviteUserActivityIntent.putExtra("INVITE_NICK_NAME"                  , inviteNickName);

        inviteUserActivityIntent.putExtra("INVITE_TEXT", inviteText);

        context.startActivity( inviteUserActivityIntent );
    }

    /**
     * Announces which users were invited. INVITE_USER_LIST must be the text of a JSON array of
     * objects that each hold INVITE_NICK_NAME; a malformed array or a missing key throws, and
     * onReceive then only prints the trace, so no notification is shown.
     */
    public void invitationUser(Context context, Intent pushIntent) throws Exception {

        String  userNickName    = pushIntent.getStringExtra( "USER_NICK_NAME" );

        JSONArray inviteUserListJSONArray =
        new JSONArray( pushIntent.getStringExtra("INVITE_USER_LIST") );

        String  nickNameList   = "";
        JSONObject inviteUserJSONObject;
        for (int i=0; i<inviteUserListJSONArray.length(); i++) {
            inviteUserJSONObject =
                    inviteUserListJSONArray.getJSONObject(i);

            // Each nickname is wrapped in single quotes and followed by a comma and space except
            // the last, so entries A, B and C give 'A', 'B', 'C'. An empty array leaves the list
            // as an empty string.
            nickNameList = nickNameList + "'"+inviteUserJSONObject.getString("INVITE_NICK_NAME")+"'"+((i==(inviteUserListJSONArray.length()-1)) ? "" : ", ");
        }

        // A null Locale tells String.format to apply no localization. The resource format receives
        // the quoted list as its first argument and the inviting user's nickname as its second.
        String  notifyMessage = String.format((java.util.Locale) null,
                context.getString(R.string.chat_room_invitation_user_list_format),
                new Object[]{nickNameList,userNickName});
        this.notifyMessage(context, notifyMessage);
    }

    /**
     * Posts a notification that a user entered, formatted from the single USER_NICK_NAME extra.
     */
    public void userEntrance(Context context, Intent pushIntent) {

        String  userNickName = pushIntent.getStringExtra( "USER_NICK_NAME" );
        String  notifyMessage = String.format((java.util.Locale) null,
                context.getString(R.string.chat_room_entrance_user_format),
                new Object[]{userNickName});
        this.notifyMessage(context, notifyMessage);
    }

    /**
     * Opens the receive screen for a text message, but only when the room exists in the local
     * store and the message type is USER.
     */
    public void sendText(Context context, Intent pushIntent) {

        String roomID                   = pushIntent.getStringExtra( "ROOM_ID" );

        String userID                   = pushIntent.getStringExtra( "USER_ID" );
        String userPushRegistrationID   = pushIntent.getStringExtra( "USER_PUSH_REGISTRATION_ID" );
        String userNickName             = pushIntent.getStringExtra( "USER_NICK_NAME" );

        String text = pushIntent.getStringExtra( "TEXT" );
        String type = pushIntent.getStringExtra( "TYPE" );

        ChatRoom chatRoom;
        chatRoom = Helper.getChatRoom(context, roomID);
        // A message for a room that Helper does not return is dropped silently, with neither an
        // activity nor a notification.
        if ( chatRoom == null ) {
            return;
        }

        // TYPE is compared with the enum constant's name, so the extra must match it exactly, case
        // included. Any other type, or a missing one, ends the method without doing anything.
        if ( ChatRoom.Message.Type.USER.name().equals( type ) ) {
            Intent sendTextActivityIntent =
            new Intent(context, ChatReceiveTextActivity.class);
            // Same flag combination as for invites: a receive screen already in the task gets the
            // new message through its existing instance instead of a second copy being started.
            sendTextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK   |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

            sendTextActivityIntent.putExtra("ROOM_ID"                  , roomID);
            sendTextActivityIntent.putExtra("USER_ID"                  , userID);
            sendTextActivityIntent.putExtra("USER_PUSH_REGISTRATION_ID", userPushRegistrationID);
            sendTextActivityIntent.putExtra("USER_NICK_NAME"           , userNickName);
            sendTextActivityIntent.putExtra("TEXT", text);
            sendTextActivityIntent.putExtra("TYPE", type);

            context.startActivity( sendTextActivityIntent );
        }
    }

    /**
     * Posts a notice that a user left the room, using only the nickname extra.
     */
    public void userLeave(Context context, Intent pushIntent) {

        String  userNickName = pushIntent.getStringExtra( "USER_NICK_NAME" );
        String  notifyMessage = String.format((java.util.Locale) null,
                context.getString(R.string.chat_room_leave_user_format),
                new Object[]{userNickName});
        this.notifyMessage(context, notifyMessage);
    }

    /**
     * Starts ChatUserLeaveForceActivity, forwarding the room, opener, user and removed-user extras
     * unchanged under their own keys, plus the reason.
     */
    public void userLeaveForce(Context context, Intent pushIntent) {


        String roomID                       = pushIntent.getStringExtra( "ROOM_ID" );
        String roomTitle                    = pushIntent.getStringExtra( "ROOM_TITLE" );
        String serverPushRegistrationID     = pushIntent.getStringExtra( "SERVER_PUSH_REGISTRATION_ID" );

        String openerUserID                 = pushIntent.getStringExtra( "OPENER_USER_ID" );
        String openerPushRegistrationID     = pushIntent.getStringExtra( "OPENER_PUSH_REGISTRATION_ID" );
        String openerNickName               = pushIntent.getStringExtra( "OPENER_NICK_NAME" );

        String userID                       = pushIntent.getStringExtra( "USER_ID" );
        String userPushRegistrationID       = pushIntent.getStringExtra( "USER_PUSH_REGISTRATION_ID" );
        String userNickName                 = pushIntent.getStringExtra( "USER_NICK_NAME" );

        String leaveForceUserID             = pushIntent.getStringExtra( "LEAVE_FORCE_USER_ID" );
        String leaveForcePushRegistrationID = pushIntent.getStringExtra( "LEAVE_FORCE_PUSH_REGISTRATION_ID" );
        String leaveForceNickName           = pushIntent.getStringExtra( "LEAVE_FORCE_NICK_NAME" );

        String leaveForceReason = pushIntent.getStringExtra( "LEAVE_FORCE_REASON" );
        // As with the invite text, only an empty reason is replaced by the default string; a null
        // reason passes through unchanged.
        if ( "".equals(leaveForceReason) ) {
            leaveForceReason = context.getString(R.string.chat_user_leave_force_reason_no_text);
        }

        Intent userLeaveForceActivityIntent =
        new Intent(context, ChatUserLeaveForceActivity.class);
        // Unlike the invite and text screens, MULTIPLE_TASK together with NEW_TASK starts the
        // activity in a fresh task each time, so several forced-leave screens can be open at once
        // instead of one being reused.
        userLeaveForceActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK          |
                                              Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        userLeaveForceActivityIntent.putExtra("ROOM_ID"                    , roomID);
        userLeaveForceActivityIntent.putExtra("ROOM_TITLE"                 , roomTitle);
        userLeaveForceActivityIntent.putExtra("SERVER_PUSH_REGISTRATION_ID", serverPushRegistrationID);

        userLeaveForceActivityIntent.putExtra("OPENER_USER_ID"             , openerUserID);
        userLeaveForceActivityIntent.putExtra("OPENER_PUSH_REGISTRATION_ID", openerPushRegistrationID);
        userLeaveForceActivityIntent.putExtra("OPENER_NICK_NAME"           , openerNickName);

        userLeaveForceActivityIntent.putExtra("USER_ID"                    , userID);
        userLeaveForceActivityIntent.putExtra("USER_PUSH_REGISTRATION_ID"  , userPushRegistrationID);
        userLeaveForceActivityIntent.putExtra("USER_NICK_NAME"             , userNickName);

        userLeaveForceActivityIntent.putExtra("LEAVE_FORCE_USER_ID"                    , leaveForceUserID);
        userLeaveForceActivityIntent.putExtra("LEAVE_FORCE_PUSH_REGISTRATION_ID"       , leaveForcePushRegistrationID);
        userLeaveForceActivityIntent.putExtra("LEAVE_FORCE_NICK_NAME"                  , leaveForceNickName);

        userLeaveForceActivityIntent.putExtra("LEAVE_FORCE_REASON", leaveForceReason);

        context.startActivity( userLeaveForceActivityIntent );
    }

    /**
     * Posts a notification built from USER_NICK_NAME with the forced-departure format, whereas
     * userLeaveForce opens an activity instead.
     */
    public void userLeavedForce(Context context, Intent pushIntent) {
        String  userNickName = pushIntent.getStringExtra( "USER_NICK_NAME" );
        String  notifyMessage = String.format((java.util.Locale) null,
                context.getString(R.string.chat_room_leaved_user_force_format),
                new Object[]{userNickName});
        this.notifyMessage(context, notifyMessage);
    }

    /**
     * Uses the opener's nickname, not USER_NICK_NAME, as the only format argument for the
     * room-closed notice.
     */
    public void closeRoom(Context context, Intent pushIntent) {

        String  openerNickName = pushIntent.getStringExtra( "OPENER_NICK_NAME" );
        String  notifyMessage = String.format((java.util.Locale) null,
                context.getString(R.string.chat_room_is_closed_format),
                new Object[]{openerNickName});
        this.notifyMessage(context, notifyMessage);
    }

    /**
     * Shared sink for every notification-style event. It builds one notification titled with the
     * app name, with the text as both ticker and body, and posts it under a fixed tag and id.
     */
    public void notifyMessage(Context context, String text) {

        // The content intent is a broadcast of an empty intent with request code 0;
        // FLAG_UPDATE_CURRENT lets each call reuse the same PendingIntent slot rather than create
        // another.
        PendingIntent pendingIntent =
        PendingIntent.getBroadcast(context,0,new Intent(),PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification =
        new NotificationCompat.Builder(context)
                              .setSmallIcon(R.drawable.ic_chat)
                              .setTicker(text)
                              .setWhen(System.currentTimeMillis())
                              .setContentTitle(context.getString(R.string.app_name))
                              .setContentText(text)
                              .setContentIntent(pendingIntent)
                              .getNotification();

        //NOTIFICATION LED
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped. FLAG_SHOW_LIGHTS,
        // together with the ARGB colour and the on and off times, asks for a green LED blinking
        // one second on and one second off on devices that have one.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 1000;
        notification.ledOffMS = 1000;

        NotificationManager notificationManager =
        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id are the same on every call, the app name and NOTIFICATION_SENDTEXT_ID from
        // Constants, so each new notice replaces the previous one rather than adding another.
        notificationManager.notify(context.getString(R.string.app_name),NOTIFICATION_SENDTEXT_ID, notification);

        //REMOVE THE NOTIFICATION JUST POSTED, LEAVING ONLY THE TICKER
        notificationManager.cancel(context.getString(R.string.app_name),NOTIFICATION_SENDTEXT_ID);
    }

}
