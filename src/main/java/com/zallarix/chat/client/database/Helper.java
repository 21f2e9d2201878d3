/*
 * Reads and writes the chat client's local SQLite file on external storage: room rows in
 * tbchat_client and message rows in tbchat_message. Every statement is built as SQL text with
 * single quotes doubled. Each call opens the file, runs one statement and closes it, sharing no
 * connection or state with other calls. Reads go through RecordSet.Import and turn any failure
 * into an empty list or null, while writes return false on any exception. The file they use is the
 * one createFromAsset copies into place.
 */
package com.zallarix.chat.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zallarix.chat.ChatRoom;
import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.database.RecordSet;
import com.zallarix.mychildren.util.DatabaseUtil;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.io.File;
import java.util.ArrayList;

public class Helper implements Constants
{
	/**
	 * Uses the default database name FamilyChat, giving <external
	 * storage>/Android/data/MY_CHILDREN/FamilyChat.sqlite.
	 */
	public static String getDBPath(Context context) throws Exception
	{
		return Helper.getDBPath(context, "FamilyChat");
	}
	
	/**
	 * Builds the path from the external storage root, a fixed MY_CHILDREN folder under
	 * Android/data, and the name plus .sqlite. context is not used, and whether the file exists is
	 * not checked.
	 */
	public static String getDBPath(Context context, String database) throws Exception
	{
		String dbPath = String.format((java.util.Locale) null, "/%s.sqlite", database);
		
		dbPath = String.format((java.util.Locale) null, "%s/Android/data/%s", Environment.getExternalStorageDirectory(), "MY_CHILDREN") + dbPath;
		
		return dbPath;
	}
	
	/**
	 * Copies the bundled FamilyChat.sqlite asset to the database path when forcely is true or the
	 * file is missing; forcely copies even when a file is already there. Failures are only
	 * printed, so callers cannot tell whether the copy happened.
	 */
	public static void createFromAsset(Context context, boolean forcely)
	{
		try
		{
			final String dbPath = Helper.getDBPath(context);
			
			if (forcely || new File(dbPath).exists() == false)
				Util.copyFromAsset(context, "FamilyChat.sqlite", dbPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every room, newest regist_time first, which is the order WidgetActivity shows them
	 * in. A missing member defaults to {} so it parses as an empty JSON object, and a missing
	 * status defaults to empty text. Any failure, including a missing file, yields an empty list,
	 * never null.
	 */
	public static ArrayList<ChatRoom> getChatRoomList(Context context)
	{
		final String sqlGetChatRoomList = String.format((java.util.Locale) null,
				" select  *" +
				"  from    tbchat_client" +
				"  order by regist_time desc ");
		RecordSet recordSet;
		ArrayList<ChatRoom> list;
		
		try
		{
			final String dbPath = Helper.getDBPath(context);
			
			recordSet = RecordSet.Import(dbPath, sqlGetChatRoomList);
			list = new ArrayList<ChatRoom>();
			
			while (recordSet.next())
			{
				ChatRoom chatRoom = new ChatRoom();

				chatRoom.roomID = recordSet.getString("room_id");
				chatRoom.roomTitle = recordSet.getString("room_title");
				chatRoom.serverPushRegistrationID = recordSet.getString("server_push_registration_id");
				chatRoom.openerUserID = recordSet.getString("opener_user_id");
				chatRoom.openerPushRegistrationID = recordSet.getString("opener_push_registration_id");
				chatRoom.openerNickName = recordSet.getString("opener_nick_name");
				chatRoom.member = Util.IsNull(recordSet.getString("member"), "{}").toString();
				chatRoom.status = Util.IsNull(recordSet.getString("status"), "").toString();
				chatRoom.registTime = recordSet.getString("regist_time");
				
				list.add(chatRoom);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			list = new ArrayList<ChatRoom>();
		}
		
		return list;
	}
	
	/**
	 * Inserts a room using only the six given columns; member, status and regist_time get whatever
	 * the table supplies. Quotes are doubled, so a title it's becomes it''s inside the literal. A
	 * null argument becomes the quoted text null, not SQL NULL, because String.format prints null
	 * as null.
	 */
	public static boolean addChatRoom(Context context, String roomID, String roomTitle, String serverPushRegistrationID, String openerUserID, String openerPushRegistrationID, String openerNickName)
	{
		final String sqlAddChatRoom = String.format((java.util.Locale) null,
				" insert into tbchat_client (room_id, room_title, server_push_registration_id, opener_user_id, opener_push_registration_id, opener_nick_name) " +
				" values " +
				" ('%s', '%s', '%s', '%s', '%s', '%s') ",
			roomID				== null ? roomID				: roomID.replace("'", "''"),
			roomTitle				== null ? roomTitle				: roomTitle.replace("'", "''"),
			serverPushRegistrationID	== null ? serverPushRegistrationID	: serverPushRegistrationID.replace("'", "''"),
			openerUserID				== null ? openerUserID				: openerUserID.replace("'", "''"),
			openerPushRegistrationID	== null ? openerPushRegistrationID	: openerPushRegistrationID.replace("'", "''"),
			openerNickName				== null ? openerNickName			: openerNickName.replace("'", "''"));
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			// DatabaseUtil.OnOpen runs on the fresh connection before the statement, and every
			// write method here does the same.
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlAddChatRoom);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			// close is wrapped so that a failure there, including a database that never opened,
			// cannot replace the result already decided.
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
	
	/**
	 * Looks up one room by ID and maps the first matching row with the same defaults as
	 * getChatRoomList. It returns null when no row matches or anything fails, so callers must
	 * check for null.
	 */
	public static ChatRoom getChatRoom(Context context, String roomID)
	{
		final String sqlGetChatRoom = String.format((java.util.Locale) null,
				" select  *" +
				"  from    tbchat_client" +
				"  where   room_id = '%s' ",
			roomID == null ? roomID : roomID.replace("'", "''"));
		RecordSet recordSet;
		
		try
		{
			final String dbPath = Helper.getDBPath(context);
			
			recordSet = RecordSet.Import(dbPath, sqlGetChatRoom);
			
			if (recordSet.next())
			{
				ChatRoom chatRoom = new ChatRoom();

				chatRoom.roomID = recordSet.getString("room_id");
				chatRoom.roomTitle = recordSet.getString("room_title");
				chatRoom.serverPushRegistrationID = recordSet.getString("server_push_registration_id");
				chatRoom.openerUserID = recordSet.getString("opener_user_id");
				chatRoom.openerPushRegistrationID = recordSet.getString("opener_push_registration_id");
				chatRoom.openerNickName = recordSet.getString("opener_nick_name");
				chatRoom.member = Util.IsNull(recordSet.getString("member"), "{}").toString();
				chatRoom.status = Util.IsNull(recordSet.getString("status"), "").toString();
				chatRoom.registTime = recordSet.getString("regist_time");
				
				return chatRoom;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Replaces the member JSON text of one room. An unknown roomID updates no rows yet still
	 * returns true, since only an exception yields false.
	 */
	public static boolean setChatRoomMember(Context context, String roomID, String member)
	{
		final String sqlSetChatRoomMember = String.format((java.util.Locale) null,
				" update  tbchat_client" +
				"  set     member = '%s'" +
				"  where   room_id = '%s' ",
			member == null ? member : member.replace("'", "''"), 
			roomID == null ? roomID : roomID.replace("'", "''"));
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlSetChatRoomMember);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
	
	/**
	 * Sets status to CLOSE, the value WidgetActivity compares with the name of
	 * ChatRoom.Status.CLOSE to add its closed marker.
	 */
	public static boolean setChatRoomClose(Context context, String roomID)
	{
		final String sqlSetChatRoomClose = String.format((java.util.Locale) null,
				" update  tbchat_client" +
				"  set     status = 'CLOSE'" +
				"  where   room_id = '%s' ",
			roomID == null ? roomID : roomID.replace("'", "''"));
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlSetChatRoomClose);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
	
	/**
	 * Deletes only the room row; its messages in tbchat_message stay until delAllMessage is called
	 * with the same roomID.
	 */
	public static boolean delChatRoom(Context context, String roomID)
	{
		final String sqlDelChatRoom = String.format((java.util.Locale) null,
				" delete  from    tbchat_client" +
				"  where   room_id = '%s' ",
			roomID == null ? roomID : roomID.replace("'", "''"));
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlDelChatRoom);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
	
	/**
	 * Returns a room's messages oldest first. A missing type falls back to SYSTEM, but text that
	 * is not a Type constant makes valueOf throw, and that empties the whole result rather than
	 * skipping one row.
	 */
	public static ArrayList<ChatRoom.Message> getMessageList(Context context, String roomID)
	{
		final String sqlGetMessageList = String.format((java.util.Locale) null,
				" select  *" +
				"  from    tbchat_message" +
				"  where   room_id = '%s'" +
				"  order by regist_time asc ",
			roomID == null ? roomID : roomID.replace("'", "''"));
		RecordSet recordSet;
		ArrayList<ChatRoom.Message> list;
		
		try
		{
			final String dbPath = Helper.getDBPath(context);
			
			recordSet = RecordSet.Import(dbPath, sqlGetMessageList);
			list = new ArrayList<ChatRoom.Message>();
			
			// One formatter is created before the loop and reused to parse every row's
			// regist_time.
			final Object simpleDateFormat = DateFormatUtil.getInstance("yyyy-MM-dd HH:mm:ss");
			
			while (recordSet.next())
			{
				ChatRoom.Message message = new ChatRoom.Message();

				message.roomID = recordSet.getString("room_id");
				message.userID = recordSet.getString("user_id");
				message.userNickName = recordSet.getString("user_nick_name");
				message.text = Util.IsNull(recordSet.getString("text"), "").toString();
				message.type = ChatRoom.Message.Type.valueOf(Util.IsNull(recordSet.getString("type"), ChatRoom.Message.Type.SYSTEM.name()).toString());
				message.registTime = DateFormatUtil.parse(simpleDateFormat, recordSet.getString("regist_time"));
				
				list.add(message);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			list = new ArrayList<ChatRoom.Message>();
		}
		
		return list;
	}
	
	/**
	 * Inserts one message. type has to be a ChatRoom.Message.Type name, because getMessageList
	 * maps it back with valueOf. regist_time is left to the table.
	 */
	public static boolean addMessage(Context context, String roomID, String userID, String userNickName, String text, String type)
	{
		final String sqlAddMessage = String.format((java.util.Locale) null,
				" insert into tbchat_message (room_id, user_id, user_nick_name, text, type) " +
				" values " +
				" ('%s', '%s', '%s', '%s', '%s') ",
			roomID			== null ? roomID		: roomID.replace("'", "''"),
			userID			== null ? userID		: userID.replace("'", "''"),
			userNickName	== null ? userNickName	: userNickName.replace("'", "''"),
			text			== null ? text			: text.replace("'", "''"),
			type			== null ? type			: type.replace("'", "''"));
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlAddMessage);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
	
	/**
	 * Removes every message of one room, and returns true even when there were none.
	 */
	public static boolean delAllMessage(Context context, String roomID)
	{
		final String sqlDelAllMessage = String.format((java.util.Locale) null,
				" delete  from    tbchat_message" +
				"  where   room_id = '%s' ",
			roomID == null ? roomID : roomID.replace("'", "''"));
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlDelAllMessage);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
	
	/**
	 * Swaps one push registration ID for another across every room row, since the update has no
	 * WHERE clause. SQLite replace() rewrites each occurrence inside the text. With before AB and
	 * after XY, an opener ID AB becomes XY, and a member JSON containing AB as a key and inside a
	 * value gets XY in both places.
	 */
	public static boolean setPushRegistrationID(Context context, String beforePushRegistrationID, String afterPushRegistrationID)
	{
		// Quotes are doubled up front because each value is placed in the statement three times.
		if (beforePushRegistrationID != null)
			beforePushRegistrationID = beforePushRegistrationID.replace("'", "''");
		
		if (afterPushRegistrationID != null)
			afterPushRegistrationID = afterPushRegistrationID.replace("'", "''");
		
		final String sqlSetPushRegistrationID = String.format((java.util.Locale) null,
				" update  tbchat_client" +
				"  set     server_push_registration_id = replace(server_push_registration_id, '%s', '%s')," +
				"          opener_push_registration_id = replace(opener_push_registration_id, '%s', '%s')," +
				"          member = replace(member, '%s', '%s') ",
			beforePushRegistrationID, afterPushRegistrationID,
			beforePushRegistrationID, afterPushRegistrationID,
			beforePushRegistrationID, afterPushRegistrationID);
		SQLiteDatabase database = null;
		
		try
		{
			database = SQLiteDatabase.openDatabase(Helper.getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			DatabaseUtil.OnOpen(database);
			database.execSQL(sqlSetPushRegistrationID);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			try { database.close(); } catch (Exception ex2) { }
		}
		
		return true;
	}
}
