/*
 * Shared names for the chat feature: the app name, a notification ID, one intent action string per
 * chat event and a widget request code.
 */
package com.zallarix.chat;

public interface Constants {
	public static final String APP_NAME = "MY_CHILDREN";

	public static final int NOTIFICATION_SENDTEXT_ID = 0x20140001;

	/**
	 * These action strings are named after the chat commands, such as CHAT_ROOM and SEND_TEXT;
	 * senders and receivers must use the same text.
	 */
	public static final String ACTION_CHAT_CHAT_ROOM = "android.intent.action.chat.chat_room";
	public static final String ACTION_CHAT_INVITE_USER = "android.intent.action.chat.invite_user";
	public static final String ACTION_CHAT_INVITATION_USER = "android.intent.action.chat.invitation_user";
	public static final String ACTION_CHAT_USER_ENTRANCE = "android.intent.action.chat.user_entrance";
	public static final String ACTION_CHAT_SEND_TEXT = "android.intent.action.chat.send_text";
	public static final String ACTION_CHAT_USER_LEAVE = "android.intent.action.chat.user_leave";
	public static final String ACTION_CHAT_USER_LEAVED_FORCE = "android.intent.action.chat.user_leaved_force";
	public static final String ACTION_CHAT_USER_LEAVE_FORCE = "android.intent.action.chat.user_leave_force";
	public static final String ACTION_CHAT_CLOSE_ROOM = "android.intent.action.chat.close_room";
	/**
	 * 0xE1000000 sets the sign bit, so this int is negative.
	 */
	public static final int REQUEST_CODE_IS_WIDGET_BASE_SHOW_CHAT_ROOM_LIST = 0xE1000000;
}
