/*
 * Stores chat rooms as rows of the tbchat_server table in an SQLite file on external storage, and
 * exposes every read and write as a static method. Each writer builds its SQL by formatting values
 * into single-quoted literals with quotes doubled. It then opens the file itself, runs one
 * statement and closes it in finally, returning false instead of throwing when anything fails.
 * getChatRoom reads through RecordSet instead and maps the first matching row to a ChatRoom. Every
 * method uses the same path from getDBPath. The open flags never include creating a missing file,
 * so createFromAsset has to put the file in place first.
 */
package com.zallarix.chat.server.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zallarix.chat.ChatRoom;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.database.RecordSet;
import com.zallarix.mychildren.util.DatabaseUtil;
import com.zallarix.mychildren.util.Util;

import java.io.File;
import java.util.Locale;

public class Helper implements Constants {

	/**
	 * Uses the fixed file name FamilyChat, so every room method in this class works on one shared
	 * file.
	 */
	public static String getDBPath(Context context) throws Exception {
		return Helper.getDBPath(context, "FamilyChat");
	}

	/** SQLlite DB 연결정보입니다. **/
	public static String getDBPath(Context context, String FileName) throws Exception {
		// The context argument is not used. The result is "<external storage
		// dir>/Android/data/MY_CHILDREN/<FileName>.sqlite", and a null Locale keeps the formatting
		// free of locale-specific rules.
		return String.format((Locale) null, "%s/Android/data/%s", 
						Environment.getExternalStorageDirectory(), 
						"MY_CHILDREN")
				+ String.format((Locale) null, "/%s.sqlite", FileName);
	}

	/**
	 * Any failure, including a failed copy, is only printed, so the caller cannot tell whether the
	 * file is ready.
	 */
	public static void createFromAsset(Context context, boolean forceCopy) {
		File outFile = null;
		
		try {
			String FileName = getDBPath(context);
			
			outFile = new File(FileName);
			// The copy runs when the file is missing, or on every call when forceCopy is true,
			// even if the file already holds rooms.
			if(forceCopy || !outFile.exists()) {
				Util.copyFromAsset(context, "FamilyChat.sqlite", FileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each value has its quotes doubled, so "Kim's room" is written as 'Kim''s room'. A null
	 * argument is formatted by %s as the text null inside quotes, so it is stored as the string
	 * "null" rather than SQL NULL. The columns member, status and regist_time are not written here
	 * and take whatever the table gives new rows.
	 */
	public static boolean addChatRoom(Context context,
			String roomID, String roomTitle, String serverPushRegistrationID, 
			String openerUserID, String openerPushRegistrationID, String openerNickName) {
		//채팅방을 DB에 저장합니다.
		String sqlAddChatRoom = String.format((Locale) null, 
				" insert into tbchat_server (room_id, room_title, server_push_registration_id, opener_user_id, opener_push_registration_id, opener_nick_name) "
				+ " values ('%s', '%s', '%s', '%s', '%s', '%s') ", 
				(roomID != null ? roomID.replace("'", "''") : roomID), 
				(roomTitle != null ? roomTitle.replace("'", "''") : roomTitle), 
				(serverPushRegistrationID != null ? serverPushRegistrationID.replace("'", "''") : serverPushRegistrationID), 
				(openerUserID != null ? openerUserID.replace("'", "''") : openerUserID), 
				(openerPushRegistrationID != null ? openerPushRegistrationID.replace("'", "''") : openerPushRegistrationID), 
				(openerNickName != null ? openerNickName.replace("'", "''") : openerNickName));

		// Stays null if openDatabase throws. The close in finally then throws and is ignored by
		// its own catch.
		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// Runs before the statement on every open, as in all other writers here.
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlAddChatRoom);
		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still closes the database before this false reaches the caller.
			return false;
		} finally {
			try { database.close(); } catch (Exception ee) {}
		}

		return true;
	}
	
	/**
	 * Returns only the first matching row, or null when no row matches or any step throws.
	 */
	public static ChatRoom getChatRoom(Context context, String roomID) {
		String sqlReadChatRoom = String.format((Locale) null, 
				" select  *  from    tbchat_server "
				+ " where   room_id = '%s' ", 
				(roomID != null ? roomID.replace("'", "''") : roomID));
		
		RecordSet rs = null;
		try {
			String path = Helper.getDBPath(context);
			
			rs = RecordSet.Import(path, sqlReadChatRoom);

			if(rs.next()) {
				ChatRoom chatRoom = new ChatRoom();
				
				chatRoom.roomID = rs.getString("room_id");
				chatRoom.roomTitle = rs.getString("room_title");
				chatRoom.serverPushRegistrationID = rs.getString("server_push_registration_id");
				chatRoom.openerUserID = rs.getString("opener_user_id");
				chatRoom.openerPushRegistrationID = rs.getString("opener_push_registration_id");
				chatRoom.openerNickName = rs.getString("opener_nick_name");
				// A null member becomes "{}" so callers can always parse it as a JSON object, and
				// a null status becomes "" so it never equals CLOSE.
				chatRoom.member = Util.IsNull(rs.getString("member"), "{}").toString();
				chatRoom.status = Util.IsNull(rs.getString("status"), "").toString();
				chatRoom.registTime = rs.getString("regist_time");
				return chatRoom;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Overwrites the whole member text rather than merging into it. An unknown roomID updates no
	 * row but still returns true, because execSQL reports no row count.
	 */
	public static boolean setChatRoomMember(Context context, String roomID, String member) {
		roomID = (roomID != null ? roomID.replace("'", "''") : roomID);
		String sqlSetChatRoomMember = String.format((Locale) null, 
				" update  tbchat_server "
				+ " set     member = '%s' "
				+ " where   room_id = '%s' ", 
				(member != null ? member.replace("'", "''") : member), 
				roomID);

		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlSetChatRoomMember);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try { database.close(); } catch (Exception ee) {}
		}

		return true;
	}
	
	/**
	 * Only marks the row CLOSE. Like setChatRoomMember, it returns true even when no row has the
	 * given ID.
	 */
	public static boolean setChatRoomClose(Context context, String roomID) {
		String sqlSetChatRoomClose = String.format((Locale) null, 
				" update  tbchat_server "
				+ " set     status = 'CLOSE' "
				+ " where   room_id = '%s' ", 
				(roomID != null ? roomID.replace("'", "''") : roomID));

		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlSetChatRoomClose);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try { database.close(); } catch (Exception ee) {}
		}

		return true;
	}
	
	/**
	 * Returns true whether or not a row was deleted, for the same reason as the updates above.
	 */
	public static boolean delChatRoom(Context context, String roomID) {
		String sqlDelChatRoom = String.format((Locale) null, 
				" delete  from    tbchat_server "
				+ " where   room_id = '%s' ", 
				(roomID != null ? roomID.replace("'", "''") : roomID));

		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlDelChatRoom);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try { database.close(); } catch (Exception ee) {}
		}

		return true;
	}
	
	/**
	 * The update has no where clause, so it rewrites every row. SQLite replace substitutes every
	 * occurrence, including IDs inside the member JSON. For example, before "A1" and after "B2"
	 * turn {"kim":{"USER_PUSH_REGISTRATION_ID":"A1"}} into the same text with "B2". An empty
	 * before value leaves each column unchanged.
	 */
	public static boolean setPushRegistrationID(
			Context context, 
			String beforePushRegistrationID, String afterPushRegistrationID) {
		beforePushRegistrationID = (beforePushRegistrationID != null ? beforePushRegistrationID.replace("'", "''") : beforePushRegistrationID);
		afterPushRegistrationID = (afterPushRegistrationID != null ? afterPushRegistrationID.replace("'", "''") : afterPushRegistrationID);
		String sqlSetPushRegistrationID = String.format((Locale) null, 
				" update  tbchat_server "
				+ " set     server_push_registration_id = replace(server_push_registration_id, '%s', '%s'), "
				+ "         opener_push_registration_id = replace(opener_push_registration_id, '%s', '%s'), "
				+ "         member = replace(member, '%s', '%s') ", 
				beforePushRegistrationID, afterPushRegistrationID, 
				beforePushRegistrationID, afterPushRegistrationID, 
				beforePushRegistrationID, afterPushRegistrationID);
		
		SQLiteDatabase database = null;
		try {
			database = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlSetPushRegistrationID);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try { database.close(); } catch (Exception ee) {}
		}

		return true;
	}
}
