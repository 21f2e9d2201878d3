/*
 * Stores and reads the app's records (the device's own entry, children, parents, zones, location
 * history, alarms, daily states and notifications) in one SQLite file on external storage. Every
 * method is static and builds its SQL text with String.format, doubling single quotes in each
 * string argument so the value stays inside its quoted literal. Write methods open the file
 * through getDBPath, hand the handle to DatabaseUtil.OnOpen, run their statements and close it
 * within the same call. Read methods pass the path and query to RecordSet.Import and copy each row
 * into a MyChildren type. createFromAsset must run before the others so the file and the newer
 * columns and tables exist; data methods print failures and return false, "", an empty list or
 * null instead of throwing.
 */
package com.zallarix.mychildren.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.activity.WidgetActivity;
import com.zallarix.mychildren.contents.MyChildren;
import com.zallarix.mychildren.contents.MyChildren.Alarm;
import com.zallarix.mychildren.contents.MyChildren.Location;
import com.zallarix.mychildren.contents.MyChildren.Parent;
import com.zallarix.mychildren.contents.MyChildren.Zone;
import com.zallarix.mychildren.util.DatabaseUtil;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Helper implements Constants {
	
	/**
	 * Uses the default base name, so every data method in this class works on the same
	 * MyChildren.sqlite file.
	 */
	public static String getDBPath(Context context) throws Exception {
		return getDBPath(context, "MyChildren");
	}
	
	/**
	 * Builds the path from the external storage root, a fixed MY_CHILDREN folder and the given
	 * name plus ".sqlite". For example, name "MyChildren" gives "<external
	 * root>/Android/data/MY_CHILDREN/MyChildren.sqlite". Passing a null Locale to String.format
	 * applies no localization, so the text is formatted the same way on every device language.
	 */
	public static String getDBPath(Context context, String name) throws Exception {
		StringBuilder sb = new StringBuilder();

		sb.append(String.format((Locale) null, "/%s.sqlite", name));
		
		return String.format((Locale) null, "%s/Android/data/%s"
				, Environment.getExternalStorageDirectory()
				, "MY_CHILDREN") + sb;
	}
	
	/**
	 * Puts the packaged database in place and then upgrades its schema. The order matters: the
	 * upgrade queries read the file that the copy step may just have written. With forceCopy true,
	 * the asset replaces any existing file, so all stored rows are lost and the schema steps below
	 * run again on the fresh copy.
	 */
	public static void createFromAsset(Context context, boolean forceCopy) {
		//
		// Create the database
		//
		boolean databaseExist = false;
		// A failure while checking leaves databaseExist false, so the code below then tries to
		// copy the asset.
		try {
			File file = new File(getDBPath(context));
			databaseExist = file.exists();
		} catch (Exception e) { e.printStackTrace(); }
		
        // Copies only when forced or when no file is found; an existing file is otherwise kept,
        // along with its rows.
        if (forceCopy || databaseExist == false) {
        	try {
            	Util.copyFromAsset(context, "MyChildren.sqlite", getDBPath(context));
			} catch (Exception e) { e.printStackTrace(); }
        }
        
        //
        // Get fields
        //
        ArrayList<String> fieldList = Helper.getFields(context, "tblocation");
        //
        // Alter table
        //
        if (!fieldList.contains("accuracy".toLowerCase())) {
			// getFields returns lowercase names, so the check above matches whatever case the
			// column was created with. Files copied from an asset that has no accuracy column get
			// it here, which lets the location readers below parse it.
			String sql = " alter table tblocation add column accuracy varchar(256) ";
			execSQL(context, sql);
		}
        
        //
        // Get fields
        //
        fieldList = Helper.getFields(context, "tbnotification");
        //
        // Create table
        //
        if (!fieldList.contains("ticker_text".toLowerCase())) {
			// getFields returns an empty list when tbnotification does not exist, because its
			// select fails and the error is caught. An empty list has no ticker_text, so the table
			// is created only when missing. addNotification and getNotificationDailyHistory depend
			// on this table.
			String sql = " create table tbnotification ("
					+ "    type varchar(256) not null,"
					+ "    ticker_text varchar(256) not null,"
					+ "    message varchar(256) not null,"
					+ "    regist_yyyymmdd varchar(256) not null,"
					+ "    regist_time_millis varchar(256) not null"
					+ "  ); "
					+ "";
			execSQL(context, sql);
		}
	}
	
	/**
	 * Runs one statement on a fresh connection and reports success as true or false. If opening
	 * fails, db stays null; the NullPointerException from close in finally is caught by the inner
	 * catch, and the method still returns false.
	 */
	public static boolean execSQL(Context context, String sql) {
		boolean result = true;
		SQLiteDatabase db = null;

		try {
			db = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(sql);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Lists the column names of a table in lowercase by running select * and reading the cursor's
	 * column metadata. The names are available even when the table has no rows. Double quotes
	 * inside the name are doubled so it stays one quoted identifier.
	 */
	public static ArrayList<String> getFields(Context context, String tableName) {
		String query = String.format((Locale) null
				, " select  *  from    \"%s\" "
				, tableName != null ? tableName.replace("\"", "\"\"") : tableName);
		
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			cursor = db.rawQuery(query, null);
			//
			// Get field list
			//
			ArrayList<String> fieldList = new ArrayList<String>();
			
			// The loop reads metadata only and never moves the cursor, so it costs the same for a
			// table with no rows as for a large one.
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String fieldName = cursor.getColumnName(i);
				
				fieldList.add(fieldName.toLowerCase());
			}
			
			return fieldList;
		} catch (Exception e) { e.printStackTrace();
		} finally { try { cursor.close(); } catch (Exception e) {} try { db.close(); } catch (Exception e) {} }
		
		// Reached only when opening or querying failed, for example when the table is missing;
		// createFromAsset relies on this empty list to detect that case.
		return new ArrayList<String>();
	}
	
	/**
	 * Returns the push registration id stored for the given id in tbme, or "" when no row matches
	 * or the read fails. Only the first matching row is used.
	 */
	public static String getMe(Context context, String id) {
		String query = String.format((Locale) null
				, " select  *  from    tbme "
				+ " where   id = '%s' "
				, id != null ? id.replace("'", "''") : id);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				return rs.getString("push_registration_id");
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return "";
	}
	
	/**
	 * Upserts a tbme row: a count query decides whether to insert a new row or update
	 * push_registration_id on the existing one. The arguments are quote-escaped once here, and the
	 * three query strings below all reuse these escaped values.
	 */
	public static boolean addMe(Context context, String id, String pushRegistrationID) {
		boolean result = true;

		id = id != null ? id.replace("'", "''") : id;
		pushRegistrationID = pushRegistrationID != null ? pushRegistrationID.replace("'", "''") : pushRegistrationID;
		
		String queryCheckExistingRecord = String.format((Locale) null
				, " select  count(*) cnt  from    tbme "
				+ " where   id = '%s' "
				, id);

		String queryUpdate = String.format((Locale) null
				, " update  tbme "
				+ " set     push_registration_id = '%s' "
				+ " where   id = '%s' "
				, pushRegistrationID
				, id);

		String queryInsert = String.format((Locale) null
				, " insert into tbme (id, push_registration_id) "
				+ " values  ('%s', '%s') "
				, id
				, pushRegistrationID);

		SQLiteDatabase db = null;
		RecordSet rs = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			// The count is read through RecordSet before the write connection is opened.
			rs = RecordSet.Import(dbPath, queryCheckExistingRecord);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			// Inserts only when a count row was read and it is 0. If no count row is read at all,
			// the else branch runs the update, which changes nothing when no row matches.
			if (rs.next() && rs.getInt("cnt") == 0) {
				db.execSQL(queryInsert);
			} else {
				db.execSQL(queryUpdate);
			}
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Removes a child, with its location history and, in most cases, its zones, inside one
	 * transaction so that the deletes succeed or fail together.
	 */
	public static boolean deleteChildren(Context context, String childrenID, String parentID) {
		boolean result = true;

		childrenID = childrenID != null ? childrenID.replace("'", "''") : childrenID;
		parentID = parentID != null ? parentID.replace("'", "''") : parentID;
		
		String queryDelChildren = String.format((Locale) null
				, " delete  from    tbchildren "
				+ " where   children_id = '%s' "
				, childrenID);

		String queryDelLocationHistory = String.format((Locale) null
				, " delete  from    tblocation "
				+ " where   children_id = '%s' "
				, childrenID);

		String queryDelZone = String.format((Locale) null
				, " delete  from    tbzone "
				+ " where   children_id = '%s' "
				, childrenID);

		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.beginTransaction();
			
			db.execSQL(queryDelChildren);
			
			db.execSQL(queryDelLocationHistory);
			
			// Zones are kept when the child id equals the parent id, ignoring case. A null
			// childrenID throws here, so the transaction is not marked successful and the deletes
			// already run are rolled back.
			if (!childrenID.equalsIgnoreCase(parentID)) {
				db.execSQL(queryDelZone);
			}
			
			db.setTransactionSuccessful();
		} catch (Exception error) { error.printStackTrace(); result = false;
		} finally { try { db.endTransaction(); } catch (Exception e) {} try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the zones of one child whose wifi_id matches wifiID with SQL LIKE, so the caller can
	 * pass patterns such as "%" to match any wifi id.
	 */
	public static ArrayList<Zone> getZoneList(Context context, String childrenID, String wifiID) {
		String query = String.format((Locale) null
				, " select  *  from    tbzone "
				+ " where   children_id = '%s' "
				+ " and     wifi_id like '%s' "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, wifiID != null ? wifiID.replace("'", "''") : wifiID);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<Zone> zoneList = new ArrayList<Zone>();
			
			while (rs.next()) {
				Zone item = new Zone();
				
				item.zoneID = rs.getString("zone_id");
				
				item.childrenID = rs.getString("children_id");
				
				item.wifiID = rs.getString("wifi_id");
				
				item.name = rs.getString("name");
				
				item.address = rs.getString("address");
				
				// The bounds are stored as text. Commas are turned into dots before
				// Float.parseFloat so values written with a comma decimal separator still parse. A
				// null or unparseable bound throws and is caught below, so the method returns an
				// empty list rather than a partial one.
				item.minLatitude = Float.parseFloat(rs.getString("min_latitude").replaceAll(",", "."));
				
				item.maxLatitude = Float.parseFloat(rs.getString("max_latitude").replaceAll(",", "."));

				item.minLongitude = Float.parseFloat(rs.getString("min_longitude").replaceAll(",", "."));

				item.maxLongitude = Float.parseFloat(rs.getString("max_longitude").replaceAll(",", "."));
				
				zoneList.add(item);
			}
			
			return zoneList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<Zone>();
	}
	
	/**
	 * Reads every tbparent row into Parent objects holding only the id and push registration id;
	 * the phone number is read separately by getParentPhoneNumber.
	 */
	public static ArrayList<Parent> getParentList(Context context) {
		String query = String.format((Locale) null
				, " select  *  from    tbparent ");
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<Parent> parentList = new ArrayList<Parent>();
			
			while (rs.next()) {
				Parent item = new Parent();
				
				item.parentID = rs.getString("parent_id");
				
				item.pushRegistrationID = rs.getString("push_registration_id");
				
				parentList.add(item);
			}
			
			return parentList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<Parent>();
	}
	
	/**
	 * Appends one row to tblocation and, when forceUpdateWidget is true, refreshes the widget
	 * after the insert. String arguments are quote-escaped. The time is written with %d and each
	 * float with %f, for example 37.5f becomes "37.500000". Because the Locale is null, %f always
	 * uses a dot as the decimal separator.
	 */
	public static boolean addLocationHistory(
			Context context
			, String alarmType
			, String childrenID
			, String zoneID
			, long registTimeMillis
			, float alarmLatitude
			, float alarmLongitude
			, float alarmAltitude
			, float alarmAccuracy
			, String alarmAddress
			, String alarmZoneDescription
			, boolean forceUpdateWidget) {
		
		alarmType = alarmType != null ? alarmType.replace("'", "''") : alarmType;
		
		childrenID = childrenID != null ? childrenID.replace("'", "''") : childrenID;
		
		zoneID = zoneID != null ? zoneID.replace("'", "''") : zoneID;
		
		alarmAddress = alarmAddress != null ? alarmAddress.replace("'", "''") : alarmAddress;
		
		alarmZoneDescription = alarmZoneDescription != null ? alarmZoneDescription.replace("'", "''") : alarmZoneDescription;
		
		String query = String.format((Locale) null
				, " insert into tblocation (children_id, alarm_type, zone_id, regist_time_millis, latitude, longitude, altitude, accuracy, address, zone_description) "
				+ " values  ('%s', '%s', '%s', '%d', '%f', '%f', '%f', '%f', '%s', '%s') "
				, childrenID
				, alarmType
				, zoneID
				, registTimeMillis
				, alarmLatitude
				, alarmLongitude
				, alarmAltitude
				, alarmAccuracy
				, alarmAddress
				, alarmZoneDescription);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
			
			// The widget is refreshed only after execSQL returns; if the insert throws, control
			// goes straight to the catch and the widget is left as it was.
			if (forceUpdateWidget) {
				WidgetActivity.updateWidget(context);
			}
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the first tbchildren row with the given id as a MyChildren built from its encoded
	 * profile image, or null when there is none or the read fails.
	 */
	public static MyChildren getChildren(Context context, String childrenID) {
		String query = String.format((Locale) null
				, " select  *  from    tbchildren "
				+ " where   children_id = '%s' "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				String profileImageEncoded = rs.getString("profile_image_encoded");
				// The encoded image goes to the constructor together with the context, and the
				// plain fields are assigned afterwards.
				MyChildren item = new MyChildren(context, profileImageEncoded);
				
				item.childrenID = rs.getString("children_id");
				
				item.childrenName = rs.getString("children_name");
				
				item.childrenTel = rs.getString("children_tel");
				
				item.pushRegistrationID = rs.getString("push_registration_id");
				
				return item;
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Deletes every tbparent row with the given id. Deleting an id that does not exist still
	 * returns true, because no exception is raised.
	 */
	public static boolean delParent(Context context, String parentID) {
		String query = String.format((Locale) null
				, " delete  from    tbparent "
				+ " where   parent_id = '%s' "
				, (parentID != null ? parentID.replace("'", "''") : parentID));
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Upserts a child row in the same way as addMe: it counts rows with children_id, then inserts
	 * all five columns or updates the four non-key columns. Every argument is quote-escaped up
	 * front and reused by both write queries.
	 */
	public static boolean addChildren(
			Context context
			, String childrenID
			, String profileImageEncoded
			, String childrenName
			, String childrenTel
			, String pushRegistrationID) {
		
		childrenID = childrenID != null ? childrenID.replace("'", "''") : childrenID;
		profileImageEncoded = profileImageEncoded != null ? profileImageEncoded.replace("'", "''") : profileImageEncoded;
		childrenName = childrenName != null ? childrenName.replace("'", "''") : childrenName;
		childrenTel = childrenTel != null ? childrenTel.replace("'", "''") : childrenTel;
		pushRegistrationID = pushRegistrationID != null ? pushRegistrationID.replace("'", "''") : pushRegistrationID;
		
		String queryCheckExistingRecord = String.format((Locale) null
				, " select  count(*) cnt  from    tbchildren "
				+ " where   children_id = '%s' "
				, childrenID);
		
		String queryUpdate = String.format((Locale) null
				, " update  tbchildren "
				+ " set     profile_image_encoded = '%s', "
				+ "         children_name = '%s', "
				+ "         children_tel = '%s', "
				+ "         push_registration_id = '%s' "
				+ " where   children_id = '%s' "
				, profileImageEncoded
				, childrenName
				, childrenTel
				, pushRegistrationID
				, childrenID);
		
		String queryInsert = String.format((Locale) null
				, " insert into tbchildren (children_id, profile_image_encoded, children_name, children_tel, push_registration_id) "
				+ " values  ('%s', '%s', '%s', '%s', '%s') "
				, childrenID
				, profileImageEncoded
				, childrenName
				, childrenTel
				, pushRegistrationID);
		
		boolean result = true;
		SQLiteDatabase db = null;
		RecordSet rs = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			rs = RecordSet.Import(dbPath, queryCheckExistingRecord);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			// As in addMe, a missing count row sends control to the update branch.
			if (rs.next() && rs.getInt("cnt") == 0) {
				db.execSQL(queryInsert);
			} else {
				db.execSQL(queryUpdate);
			}
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Upserts a parent. A new row gets an empty phone_number. An existing row has only its push
	 * registration id changed, so a phone number saved earlier by setParentPhoneNumber is kept.
	 */
	public static boolean addParent(Context context, String parentID, String pushRegistrationID) {
		boolean result = true;

		parentID = parentID != null ? parentID.replace("'", "''") : parentID;
		pushRegistrationID = pushRegistrationID != null ? pushRegistrationID.replace("'", "''") : pushRegistrationID;
		
		String queryCheckExistingRecord = String.format((Locale) null
				, " select  count(*) cnt  from    tbparent "
				+ " where   parent_id = '%s' "
				, parentID);

		String queryUpdate = String.format((Locale) null
				, " update  tbparent "
				+ " set     push_registration_id = '%s' "
				+ " where   parent_id = '%s' "
				, pushRegistrationID
				, parentID);

		String queryInsert = String.format((Locale) null
				, " insert into tbparent (parent_id, phone_number, push_registration_id) "
				+ " values  ('%s', '', '%s') "
				, parentID
				, pushRegistrationID);

		SQLiteDatabase db = null;
		RecordSet rs = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			rs = RecordSet.Import(dbPath, queryCheckExistingRecord);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			if (rs.next() && rs.getInt("cnt") == 0) {
				db.execSQL(queryInsert);
			} else {
				db.execSQL(queryUpdate);
			}
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Updates push_registration_id only for an existing parent; unlike addParent it never inserts,
	 * so an unknown id changes nothing and still returns true.
	 */
	public static boolean setParent(Context context, String parentID, String pushRegistrationID) {
		boolean result = true;
		
		parentID = parentID != null ? parentID.replace("'", "''") : parentID;
		pushRegistrationID = pushRegistrationID != null ? pushRegistrationID.replace("'", "''") : pushRegistrationID;
		
		String query = String.format((Locale) null
				, " update  tbparent "
				+ " set     push_registration_id = '%s' "
				+ " where   parent_id = '%s' "
				, pushRegistrationID
				, parentID);

		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);

			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Sets phone_number on the existing parent row. Like setParent it never inserts, so it must
	 * follow addParent for a new id.
	 */
	public static boolean setParentPhoneNumber(Context context, String parentID, String parentPhoneNumber) {
		boolean result = true;

		parentID = parentID != null ? parentID.replace("'", "''") : parentID;
		parentPhoneNumber = parentPhoneNumber != null ? parentPhoneNumber.replace("'", "''") : parentPhoneNumber;
		
		String query = String.format((Locale) null
				, " update  tbparent "
				+ " set     phone_number = '%s' "
				+ " where   parent_id = '%s' "
				, parentPhoneNumber
				, parentID);

		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);

			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the stored phone number of the first matching parent, "" when no row matches, or
	 * null if the column itself holds null.
	 */
	public static String getParentPhoneNumber(Context context, String parentID) {
		String query = String.format((Locale) null
				, " select  *  from    tbparent "
				+ " where   parent_id = '%s' "
				, parentID != null ? parentID.replace("'", "''") : parentID);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				return rs.getString("phone_number");
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return "";
	}
	
	/**
	 * Reads every child row with the same field mapping as getChildren. If any row throws while
	 * being built, the whole result becomes an empty list.
	 */
	public static ArrayList<MyChildren> getChildrenList(Context context) {
		String query = String.format((Locale) null
				, " select  *  from    tbchildren ");
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<MyChildren> childrenList = new ArrayList<MyChildren>();
			
			while (rs.next()) {
				String profileImageEncoded = rs.getString("profile_image_encoded");
				MyChildren item = new MyChildren(context, profileImageEncoded);
				
				item.childrenID = rs.getString("children_id");
				
				item.childrenName = rs.getString("children_name");
				
				item.childrenTel = rs.getString("children_tel");
				
				item.pushRegistrationID = rs.getString("push_registration_id");
				
				childrenList.add(item);
			}
			
			return childrenList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<MyChildren>();
	}
	
	/**
	 * Returns a child's location rows, newest first. Passing "%%" as zoneID lists every row of the
	 * child with any alarm type. Any other value is used as a LIKE pattern, and only ENTER and
	 * LEAVE rows are kept.
	 */
	public static ArrayList<Location> getLocationHistory(Context context, String childrenID, String zoneID) {
		childrenID = (childrenID != null ? childrenID.replace("'", "''") : childrenID);
		zoneID = (zoneID != null ? zoneID.replace("'", "''") : zoneID);
		
		String query = null;
		
		// The Java literal "%%" is two percent signs. Inserted through %s, it gives zone_id like
		// '%%', which matches any non-null zone id.
		if ("%%".equals(zoneID)) {
			query = String.format((Locale) null
					, " select  *  from    tblocation "
					+ " where   children_id = '%s' "
					+ " and     zone_id like '%s' "
					+ " order by regist_time_millis desc "
					, childrenID
					, zoneID);
		} else {
			query = String.format((Locale) null
					, " select  *  from    tblocation "
					+ " where   children_id = '%s' "
					+ " and     zone_id like '%s' "
					+ " and     alarm_type in ('ENTER', 'LEAVE') "
					+ " order by regist_time_millis desc "
					, childrenID
					, zoneID);
		}
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<Location> locationHistoryList = new ArrayList<Location>();
			
			while (rs.next()) {
				Location item = new Location();
				
				item.childrenID = rs.getString("children_id");
				
				item.alarmType = rs.getString("alarm_type");
				
				item.zoneID = rs.getString("zone_id");
				
				item.address = rs.getString("address");
				
				item.registTimeMillis = Long.parseLong(rs.getString("regist_time_millis"));
				
				item.zoneDescription = rs.getString("zone_description");

				item.latitude = Float.parseFloat(rs.getString("latitude").replaceAll(",", "."));

				item.longitude = Float.parseFloat(rs.getString("longitude").replaceAll(",", "."));

				item.altitude = Float.parseFloat(rs.getString("altitude").replaceAll(",", "."));

				// accuracy can be null or unparseable in rows written before createFromAsset added
				// the column. The inner catch then leaves the field at its default value instead
				// of dropping the whole list, as the outer catch would.
				try {
					item.accuracy = Float.parseFloat(rs.getString("accuracy").replaceAll(",", "."));
				} catch (Exception e) {}
				
				// Runs after the accuracy parse attempt, whether or not it succeeded.
				item.setAccuracy();
				
				item.showHideFlag = 0;
				
				// Stores the record's calendar day as an int in yyyyMMdd form, so later code can
				// compare days as numbers.
				item.yyyyMMdd = Integer.parseInt(DateFormatUtil.format("yyyyMMdd", new Date(item.registTimeMillis)));
				
				locationHistoryList.add(item);
			}
			
			return locationHistoryList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<Location>();
	}
	
	/**
	 * Same as getLocationHistory, restricted to records whose local calendar day equals yyyyMMdd,
	 * given as an 8-digit text.
	 */
	public static ArrayList<Location> getLocationDailyHistory(Context context, String childrenID, String zoneID, String yyyyMMdd) {
		childrenID = (childrenID != null ? childrenID.replace("'", "''") : childrenID);
		zoneID = (zoneID != null ? zoneID.replace("'", "''") : zoneID);
		yyyyMMdd = (yyyyMMdd != null ? yyyyMMdd.replace("'", "''") : yyyyMMdd);
		
		String query = null;
		
		if ("%%".equals(zoneID)) {
			// In the format string %%Y%%m%%d becomes %Y%m%d, so SQLite strftime gets its own
			// codes. regist_time_millis is divided by 1000 to get seconds (90000 ms gives 90 s),
			// read as a Unix time, shifted to local time and formatted as YYYYMMDD for the
			// comparison.
			query = String.format((Locale) null
					, " select  *  from    tblocation "
					+ " where   children_id = '%s' "
					+ " and     zone_id like '%s' "
					+ " and     strftime('%%Y%%m%%d', datetime(datetime(regist_time_millis/1000, 'unixepoch'), 'localtime')) = '%s' "
					+ " order by regist_time_millis desc "
					, childrenID
					, zoneID
					, yyyyMMdd);
		} else {
			query = String.format((Locale) null
					, " select  *  from    tblocation "
					+ " where   children_id = '%s' "
					+ " and     zone_id like '%s' "
					+ " and     strftime('%%Y%%m%%d', datetime(datetime(regist_time_millis/1000, 'unixepoch'), 'localtime')) = '%s' "
					+ " and     alarm_type in ('ENTER', 'LEAVE') "
					+ " order by regist_time_millis desc "
					, childrenID
					, zoneID
					, yyyyMMdd);
		}

		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<Location> locationHistoryList = new ArrayList<Location>();
			
			while (rs.next()) {
				Location item = new Location();
				
				item.childrenID = rs.getString("children_id");
				
				item.alarmType = rs.getString("alarm_type");
				
				item.zoneID = rs.getString("zone_id");
				
				item.address = rs.getString("address");
				
				item.registTimeMillis = Long.parseLong(rs.getString("regist_time_millis"));
				
				item.zoneDescription = rs.getString("zone_description");

				item.latitude = Float.parseFloat(rs.getString("latitude").replaceAll(",", "."));

				item.longitude = Float.parseFloat(rs.getString("longitude").replaceAll(",", "."));

				item.altitude = Float.parseFloat(rs.getString("altitude").replaceAll(",", "."));
				
				try {
					// As in getLocationHistory, a missing or bad accuracy only leaves that field
					// unset.
					item.accuracy = Float.parseFloat(rs.getString("accuracy").replaceAll(",", "."));
				} catch (Exception e) {}
				
				item.setAccuracy();
				
				item.showHideFlag = 0;
				
				item.yyyyMMdd = Integer.parseInt(DateFormatUtil.format("yyyyMMdd", new Date(item.registTimeMillis)));
				
				locationHistoryList.add(item);
			}
			
			return locationHistoryList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<Location>();
	}
	
	/**
	 * Overwrites every non-key column of an existing child. It never inserts, so an unknown
	 * childrenID changes nothing and still returns true.
	 */
	public static boolean setChildren(
			Context context
			, String childrenID
			, String profileImageEncoded
			, String childrenName
			, String childrenTel
			, String pushRegistrationID) {
		boolean result = true;
		
		childrenID = childrenID != null ? childrenID.replace("'", "''") : childrenID;
		
		String query = String.format((Locale) null
				, " update  tbchildren "
				+ " set     profile_image_encoded = '%s', "
				+ "         children_name = '%s', "
				+ "         children_tel = '%s', "
				+ "         push_registration_id = '%s' "
				+ " where   children_id = '%s' "
				, (profileImageEncoded != null ? profileImageEncoded.replace("'", "''") : profileImageEncoded)
				, (childrenName != null ? childrenName.replace("'", "''") : childrenName)
				, (childrenTel != null ? childrenTel.replace("'", "''") : childrenTel)
				, (pushRegistrationID != null ? pushRegistrationID.replace("'", "''") : pushRegistrationID)
				, childrenID);
		
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Updates only the push registration id of the child, leaving the name, phone and image as
	 * they are.
	 */
	public static boolean setChildren(Context context, String childrenID, String pushRegistrationID) {
		boolean result = true;
		
		childrenID = childrenID != null ? childrenID.replace("'", "''") : childrenID;
		
		String query = String.format((Locale) null
				, " update  tbchildren "
				+ " set     push_registration_id = '%s' "
				+ " where   children_id = '%s' "
				, (pushRegistrationID != null ? pushRegistrationID.replace("'", "''") : pushRegistrationID)
				, childrenID);
		
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the newest ENTER or LEAVE row of a child whose zone_id matches the LIKE pattern, or
	 * null. Because of limit 1 and the descending order, this is the last zone transition
	 * recorded.
	 */
	public static Location getLatestZoneLocation(Context context, String childrenID, String zoneID) {
		String query = String.format((Locale) null
				, " select  *  from    tblocation "
				+ " where   children_id = '%s' "
				+ " and     zone_id like '%s' "
				+ " and     alarm_type in ('ENTER', 'LEAVE') "
				+ " order by regist_time_millis desc "
				+ " limit 1 "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, zoneID != null ? zoneID.replace("'", "''") : zoneID);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				Location item = new Location();
				
				item.childrenID = rs.getString("children_id");
				
				item.alarmType = rs.getString("alarm_type");
				
				item.zoneID = rs.getString("zone_id");
				
				item.address = rs.getString("address");
				
				item.registTimeMillis = Long.parseLong(rs.getString("regist_time_millis"));
				
				item.zoneDescription = rs.getString("zone_description");

				item.latitude = Float.parseFloat(rs.getString("latitude").replaceAll(",", "."));

				item.longitude = Float.parseFloat(rs.getString("longitude").replaceAll(",", "."));

				item.altitude = Float.parseFloat(rs.getString("altitude").replaceAll(",", "."));
				
				try {
					item.accuracy = Float.parseFloat(rs.getString("accuracy").replaceAll(",", "."));
				} catch (Exception e) {}
				
				item.setAccuracy();
				
				item.showHideFlag = 0;
				
				item.yyyyMMdd = Integer.parseInt(DateFormatUtil.format("yyyyMMdd", new Date(item.registTimeMillis)));
				
				return item;
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Inserts a zone. The four bounds are stored as text exactly as given, after quote escaping.
	 * getZone and getZoneList later parse them as floats, accepting a comma as the decimal
	 * separator.
	 */
	public static boolean addZone(
			Context context
			, String zoneID
			, String childrenID
			, String wifiID
			, String _name
			, String _address
			, String minLatitude
			, String maxLatitude
			, String minLongitude
			, String maxLongitude) {
		
		String query = String.format((Locale) null
				, " insert into tbzone (zone_id, children_id, wifi_id, name, address, min_latitude, max_latitude, min_longitude, max_longitude) "
				+ " values  ('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s') "
				, (zoneID != null ? zoneID.replace("'", "''") : zoneID)
				, (childrenID != null ? childrenID.replace("'", "''") : childrenID)
				, (wifiID != null ? wifiID.replace("'", "''") : wifiID)
				, (_name != null ? _name.replace("'", "''") : _name)
				, (_address != null ? _address.replace("'", "''") : _address)
				, (minLatitude != null ? minLatitude.replace("'", "''") : minLatitude)
				, (maxLatitude != null ? maxLatitude.replace("'", "''") : maxLatitude)
				, (minLongitude != null ? minLongitude.replace("'", "''") : minLongitude)
				, (maxLongitude != null ? maxLongitude.replace("'", "''") : maxLongitude));
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Deletes the zone rows with the given id. Location rows that point to that zone are left in
	 * tblocation.
	 */
	public static boolean delZone(Context context, String zoneID) {
		String query = String.format((Locale) null
				, " delete  from    tbzone "
				+ " where   zone_id = '%s' "
				, zoneID != null ? zoneID.replace("'", "''") : zoneID);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the first zone with the given id, or null. A null or unparseable bound also ends in
	 * null, through the catch.
	 */
	public static Zone getZone(Context context, String zoneID) {
		String query = String.format((Locale) null
				, " select  *  from    tbzone "
				+ " where   zone_id = '%s' "
				, zoneID != null ? zoneID.replace("'", "''") : zoneID);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				Zone item = new Zone();
				
				item.zoneID = rs.getString("zone_id");
				
				item.childrenID = rs.getString("children_id");
				
				item.wifiID = rs.getString("wifi_id");
				
				item.name = rs.getString("name");
				
				item.address = rs.getString("address");
				
				item.minLatitude = Float.parseFloat(rs.getString("min_latitude").replaceAll(",", "."));
				
				item.maxLatitude = Float.parseFloat(rs.getString("max_latitude").replaceAll(",", "."));

				item.minLongitude = Float.parseFloat(rs.getString("min_longitude").replaceAll(",", "."));

				item.maxLongitude = Float.parseFloat(rs.getString("max_longitude").replaceAll(",", "."));
				
				return item;
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Deletes a child's location rows whose regist_time_millis equals the given text. The time is
	 * compared as a quoted string, so it must be passed in the same decimal form that
	 * addLocationHistory wrote with %d.
	 */
	public static boolean delLocation(Context context, String childrenID, String registTimeMillis) {
		String query = String.format((Locale) null
				, " delete  from    tblocation "
				+ " where   children_id = '%s' "
				+ " and     regist_time_millis = '%s' "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, registTimeMillis != null ? registTimeMillis.replace("'", "''") : registTimeMillis);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Deletes location rows older than storageDays whole local calendar days. Both timestamps are
	 * cut to YYYY-MM-DD before julianday, so the time of day does not count. With storageDays 7, a
	 * row from 8 days ago gives 8 > 7 and is deleted, and a row from 7 days ago is kept.
	 */
	public static boolean delLocationHistory(Context context, int storageDays) {
		String query = String.format((Locale) null
				, " delete  from    tblocation "
				+ " where   julianday(strftime('%%Y-%%m-%%d', datetime(current_timestamp, 'localtime'))) - " 
				+ "         julianday(strftime('%%Y-%%m-%%d', datetime(datetime(regist_time_millis/1000, 'unixepoch'), 'localtime'))) > %d "
				, storageDays);

		boolean result = true;
		
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Reads every tbalarm row. alarm_time_millis stays a string here, unlike the parsed times of
	 * the location readers.
	 */
	public static ArrayList<Alarm> getAlarmList(Context context) {
		String query = String.format((Locale) null
				, " select  *  from    tbalarm ");
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<Alarm> alarmList = new ArrayList<Alarm>();
			
			while (rs.next()) {
				Alarm item = new Alarm();
				
				item.childrenID = rs.getString("children_id");
				
				item.alarmID = rs.getString("alarm_id");
				
				item.parentID = rs.getString("parent_id");
				
				item.message = rs.getString("message");
				
				item.pushRegistrationID = rs.getString("push_registration_id");
				
				item.alarmTimeMillis = rs.getString("alarm_time_millis");
				
				alarmList.add(item);
			}
			
			return alarmList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<Alarm>();
	}
	
	/**
	 * Inserts one alarm row with every value quote-escaped. alarmTime is stored as text exactly as
	 * given.
	 */
	public static boolean addAlarm(
			Context context
			, String childrenID
			, String alarmID
			, String parentID
			, String alarmMessage
			, String alarmPushRegistrationID
			, String alarmTime) {
		
		String query = String.format((Locale) null
				, " insert into tbalarm (children_id, alarm_id, parent_id, message, push_registration_id, alarm_time_millis) "
				+ " values  ('%s', '%s', '%s', '%s', '%s', '%s') "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, alarmID != null ? alarmID.replace("'", "''") : alarmID
				, parentID != null ? parentID.replace("'", "''") : parentID
				, alarmMessage != null ? alarmMessage.replace("'", "''") : alarmMessage
				, alarmPushRegistrationID != null ? alarmPushRegistrationID.replace("'", "''") : alarmPushRegistrationID
				, alarmTime != null ? alarmTime.replace("'", "''") : alarmTime);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Deletes an alarm only when the child id, alarm id and parent id all match.
	 */
	public static boolean delAlarm(Context context, String childrenID, String alarmID, String parentID) {
		String query = String.format((Locale) null
				, " delete  from    tbalarm "
				+ " where   children_id = '%s' "
				+ " and     alarm_id = '%s' "
				+ " and     parent_id = '%s' "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, alarmID != null ? alarmID.replace("'", "''") : alarmID
				, parentID != null ? parentID.replace("'", "''") : parentID);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Finds one location row by exact match on child, alarm type, zone and time text, for example
	 * to reload an entry that was shown from a list. Unlike the list readers, zoneID is compared
	 * with = and not LIKE, so "%" has no special meaning here.
	 */
	public static Location getLocationHistory(Context context, String childrenID, String alarmType, String zoneID, String registTimeMillis) {
		String query = String.format((Locale) null
				, " select  *  from    tblocation "
				+ " where   children_id = '%s' "
				+ " and     alarm_type = '%s' "
				+ " and     zone_id = '%s' "
				+ " and     regist_time_millis = '%s' "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, alarmType != null ? alarmType.replace("'", "''") : alarmType
				, zoneID != null ? zoneID.replace("'", "''") : zoneID
				, registTimeMillis != null ? registTimeMillis.replace("'", "''") : registTimeMillis);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				Location item = new Location();
				
				item.childrenID = rs.getString("children_id");
				
				item.alarmType = rs.getString("alarm_type");
				
				item.zoneID = rs.getString("zone_id");
				
				item.address = rs.getString("address");
				
				item.registTimeMillis = Long.parseLong(rs.getString("regist_time_millis"));
				
				item.zoneDescription = rs.getString("zone_description");

				item.latitude = Float.parseFloat(rs.getString("latitude").replaceAll(",", "."));

				item.longitude = Float.parseFloat(rs.getString("longitude").replaceAll(",", "."));

				item.altitude = Float.parseFloat(rs.getString("altitude").replaceAll(",", "."));

				try {
					item.accuracy = Float.parseFloat(rs.getString("accuracy").replaceAll(",", "."));
				} catch (Exception e) {}
				
				item.setAccuracy();
				
				item.showHideFlag = 0;
				
				item.yyyyMMdd = Integer.parseInt(DateFormatUtil.format("yyyyMMdd", new Date(item.registTimeMillis)));
				
				return item;
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Counts a child's location rows per group. groupHints is a SQLite strftime format applied to
	 * each row's local time, and its result names the group. For example, "%Y%m" gives one row per
	 * month with how many records fall in it. Groups are ordered by that text in the direction
	 * chosen by sortDirection.
	 */
	public static ArrayList<Location.Group> getLocationGroup(Context context, String childrenID, String groupHints, String orderBy) {
		childrenID = childrenID != null ? childrenID.replace("'", "''") : childrenID;
		
		// The subquery adds the computed hints column to every tblocation row; the outer where
		// then filters by child before grouping.
		String query = String.format((Locale) null
				, " select  hints, "
				+ "         count(*) count "
				+ " from    "
				+ "         ( "
				+ "         select  *, "
				+ "                 strftime('%s', datetime(datetime(regist_time_millis/1000, 'unixepoch'), 'localtime')) hints "
				+ "         from    tblocation "
				+ "         ) a "
				+ " where   children_id = '%s' "
				+ " group by hints "
				+ " order by hints %s "
				, groupHints != null ? groupHints.replace("'", "''") : groupHints
				, childrenID
				, sortDirection(orderBy));
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<Location.Group> groupList = new ArrayList<Location.Group>();
			
			while (rs.next()) {
				Location.Group item = new Location.Group();
				
				item.hints = rs.getString("hints");
				
				item.count = Integer.parseInt(rs.getString("count"));
				
				groupList.add(item);
			}
			
			return groupList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<Location.Group>();
	}
	
	/**
	 * Lets only "asc" or "desc" (in any case, surrounding spaces trimmed) into the order by
	 * clause. For example " DESC " gives "DESC", while null or any other text gives "", and SQLite
	 * then sorts ascending.
	 */
	private static String sortDirection(String orderBy) {
		if (orderBy != null) {
			String direction = orderBy.trim();
			if (direction.equalsIgnoreCase("asc") || direction.equalsIgnoreCase("desc")) {
				return direction;
			}
		}
		return "";
	}
	
	/**
	 * Deletes a child's location rows whose strftime(groupHints) value equals hintsCondition.
	 * Passing the same groupHints and one hints value returned by getLocationGroup removes exactly
	 * the rows counted in that group.
	 */
	public static boolean delLocationGroup(Context context, String childrenID, String groupHints, String hintsCondition) {
		String query = String.format((Locale) null
				, " delete  from    tblocation "
				+ " where   children_id = '%s' "
				+ " and     strftime('%s', datetime(datetime(regist_time_millis/1000, 'unixepoch'), 'localtime')) = '%s' "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID
				, groupHints != null ? groupHints.replace("'", "''") : groupHints
				, hintsCondition != null ? hintsCondition.replace("'", "''") : hintsCondition);
		
		boolean result = true;
		
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.beginTransaction();
			
			db.execSQL(query);
			
			// The single delete is wrapped in a transaction; if it throws, endTransaction rolls it
			// back.
			db.setTransactionSuccessful();
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.endTransaction(); } catch (Exception e) {} try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the child's newest location row of any alarm type, or null when there is none.
	 */
	public static Location getLatestLocation(Context context, String childrenID) {
		String query = String.format((Locale) null
				, " select  *  from    tblocation "
				+ " where   children_id = '%s' "
				+ " order by regist_time_millis desc "
				+ " limit 1 "
				, childrenID != null ? childrenID.replace("'", "''") : childrenID);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			if (rs.next()) {
				Location item = new Location();
				
				item.childrenID = rs.getString("children_id");
				
				item.alarmType = rs.getString("alarm_type");
				
				item.zoneID = rs.getString("zone_id");
				
				item.address = rs.getString("address");
				
				item.registTimeMillis = Long.parseLong(rs.getString("regist_time_millis"));
				
				item.zoneDescription = rs.getString("zone_description");

				item.latitude = Float.parseFloat(rs.getString("latitude").replaceAll(",", "."));

				item.longitude = Float.parseFloat(rs.getString("longitude").replaceAll(",", "."));

				item.altitude = Float.parseFloat(rs.getString("altitude").replaceAll(",", "."));

				try {
					item.accuracy = Float.parseFloat(rs.getString("accuracy").replaceAll(",", "."));
				} catch (Exception e) {}
				
				item.setAccuracy();
				
				item.showHideFlag = 0;
				
				item.yyyyMMdd = Integer.parseInt(DateFormatUtil.format("yyyyMMdd", new Date(item.registTimeMillis)));
				
				return item;
			}
		} catch (Exception error) { error.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Replaces one push registration id with another in tbme, tbchildren, tbparent and tbalarm.
	 * One transaction wraps the four updates, so a failure in any of them leaves every table
	 * unchanged. Rows that hold other ids are not touched.
	 */
	public static boolean setPushRegistrationID(Context context, String beforePushRegistrationID, String afterPushRegistrationID) {
		beforePushRegistrationID = (beforePushRegistrationID != null ? beforePushRegistrationID.replace("'", "''") : beforePushRegistrationID);
		afterPushRegistrationID = (afterPushRegistrationID != null ? afterPushRegistrationID.replace("'", "''") : afterPushRegistrationID);
		
		String queryUpdateMe = String.format((Locale) null
				, " update  tbme "
				+ " set     push_registration_id = '%s' "
				+ " where   push_registration_id = '%s' "
				, afterPushRegistrationID
				, beforePushRegistrationID);
		
		String queryUpdateChildren = String.format((Locale) null
				, " update  tbchildren "
				+ " set     push_registration_id = '%s' "
				+ " where   push_registration_id = '%s' "
				, afterPushRegistrationID
				, beforePushRegistrationID);
		
		String queryUpdateParent = String.format((Locale) null
				, " update  tbparent "
				+ " set     push_registration_id = '%s' "
				+ " where   push_registration_id = '%s' "
				, afterPushRegistrationID
				, beforePushRegistrationID);
		
		String queryUpdateAlarm = String.format((Locale) null
				, " update  tbalarm "
				+ " set     push_registration_id = '%s' "
				+ " where   push_registration_id = '%s' "
				, afterPushRegistrationID
				, beforePushRegistrationID);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);

			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.beginTransaction();
			
			db.execSQL(queryUpdateMe);
			
			db.execSQL(queryUpdateChildren);
			
			db.execSQL(queryUpdateParent);
			
			db.execSQL(queryUpdateAlarm);
			
			db.setTransactionSuccessful();
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.endTransaction(); } catch (Exception e) {} try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Keeps tbmy_state rows from only the two given days and deletes the rest, for any id.
	 */
	public static boolean delMyState(Context context, String oneYYYYMMDD, String otherYYYYMMDD) {
		String query = String.format((Locale) null
				, " delete  from    tbmy_state "
				+ " where   regist_yyyymmdd != '%s' "
				+ " and     regist_yyyymmdd != '%s' "
				, oneYYYYMMDD != null ? oneYYYYMMDD.replace("'", "''") : oneYYYYMMDD
				, otherYYYYMMDD != null ? otherYYYYMMDD.replace("'", "''") : otherYYYYMMDD);
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Deletes tbmy_state rows older than storageDays days. regist_yyyymmdd is stored as YYYYMMDD
	 * text, and the substr calls rebuild it as YYYY-MM-DD so julianday can read it. This only
	 * works if the column holds exactly 8 digits in that order. As in delLocationHistory, a
	 * difference equal to storageDays is kept.
	 */
	public static boolean delMyState(Context context, int storageDays) {
		String query = String.format((Locale) null
				, " delete  from    tbmy_state "
				+ " where   julianday(strftime('%%Y-%%m-%%d', datetime(current_timestamp, 'localtime'))) - " 
				+ "         julianday(substr(regist_yyyymmdd, 1, 4) || '-' || substr(regist_yyyymmdd, 5, 2) || '-' || substr(regist_yyyymmdd, 7, 2)) > %d "
				, storageDays);

		boolean result = true;
		
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Inserts one state row. The time is written as its decimal text, and the day is stored as
	 * given, so the caller must pass it as YYYYMMDD for delMyState to age it correctly.
	 */
	public static boolean addMyState(Context context, String id, String state, String registYYYYMMDD, long registTimeMillis) {
		String query = String.format((Locale) null
				, " insert into tbmy_state (id, state, regist_yyyymmdd, regist_time_millis) "
				+ " values  ('%s', '%s', '%s', '%s') "
				, id != null ? id.replace("'", "''") : id
				, state != null ? state.replace("'", "''") : state
				, registYYYYMMDD != null ? registYYYYMMDD.replace("'", "''") : registYYYYMMDD
				, Long.toString(registTimeMillis));
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns one id's states for a single day, oldest first.
	 */
	public static ArrayList<MyChildren.MyState> getMyStateList(Context context, String id, String registYYYYMMDD) {
		String query = String.format((Locale) null
				, " select  *  from    tbmy_state "
				+ " where   id = '%s' "
				+ " and     regist_yyyymmdd = '%s' "
				+ " order by regist_time_millis asc "
				, id != null ? id.replace("'", "''") : id
				, registYYYYMMDD != null ? registYYYYMMDD.replace("'", "''") : registYYYYMMDD);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<MyChildren.MyState> myStateList = new ArrayList<MyChildren.MyState>();
			
			while (rs.next()) {
				MyChildren.MyState item = new MyChildren.MyState();
				
				item.id = rs.getString("id");
				
				item.state = rs.getString("state");
				
				item.regist_yyyymmdd = rs.getString("regist_yyyymmdd");
				
				// A missing or bad time leaves regist_time_millis at its default and keeps the row
				// in the list.
				try {
					item.regist_time_millis = Long.parseLong(rs.getString("regist_time_millis"));
				} catch (Exception e) {}
				
				myStateList.add(item);
			}
			
			return myStateList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<MyChildren.MyState>();
	}
	
	/**
	 * Deletes notifications older than storageDays local calendar days, using regist_time_millis
	 * with the same day arithmetic as delLocationHistory rather than the stored regist_yyyymmdd
	 * text.
	 */
	public static boolean delNotification(Context context, int storageDays) {
		String query = String.format((Locale) null
				, " delete  from    tbnotification "
				+ " where   julianday(strftime('%%Y-%%m-%%d', datetime(current_timestamp, 'localtime'))) - " 
				+ "         julianday(strftime('%%Y-%%m-%%d', datetime(datetime(regist_time_millis/1000, 'unixepoch'), 'localtime'))) > %d "
				, storageDays);

		boolean result = true;
		
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Inserts one notification into the table that createFromAsset creates when it is missing. The
	 * time is stored as decimal text in the same way as in addMyState.
	 */
	public static boolean addNotification(Context context, String type, String tickerText, String message, String registYYYYMMDD, long registTimeMillis) {
		String query = String.format((Locale) null
				, " insert into tbnotification (type, ticker_text, message, regist_yyyymmdd, regist_time_millis) "
				+ " values  ('%s', '%s', '%s', '%s', '%s') "
				, type != null ? type.replace("'", "''") : type
				, tickerText != null ? tickerText.replace("'", "''") : tickerText
				, message != null ? message.replace("'", "''") : message
				, registYYYYMMDD != null ? registYYYYMMDD.replace("'", "''") : registYYYYMMDD
				, Long.toString(registTimeMillis));
		
		boolean result = true;
		SQLiteDatabase db = null;
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			DatabaseUtil.OnOpen(db);
			
			db.execSQL(query);
		} catch (Exception e) { e.printStackTrace(); result = false;
		} finally { try { db.close(); } catch (Exception e) {} }
		
		return result;
	}
	
	/**
	 * Returns the notifications stored for one YYYYMMDD day, newest first, by matching the
	 * regist_yyyymmdd text exactly.
	 */
	public static ArrayList<MyChildren.Notification> getNotificationDailyHistory(Context context, String registYYYYMMDD) {
		String query = String.format((Locale) null
				, " select  *  from    tbnotification "
				+ " where   regist_yyyymmdd = '%s' "
				+ " order by regist_time_millis desc "
				, registYYYYMMDD != null ? registYYYYMMDD.replace("'", "''") : registYYYYMMDD);
		
		try {
			String dbPath = Helper.getDBPath(context);
			
			RecordSet rs = RecordSet.Import(dbPath, query);
			
			ArrayList<MyChildren.Notification> notificationList = new ArrayList<MyChildren.Notification>();
			
			while (rs.next()) {
				MyChildren.Notification item = new MyChildren.Notification();
				
				item.type = rs.getString("type");
				
				item.ticker_text = rs.getString("ticker_text");

				item.message = rs.getString("message");
				
				item.regist_yyyymmdd = rs.getString("regist_yyyymmdd");
				
				// There is no inner try here: one row with an unparseable time throws to the outer
				// catch, and the method then returns an empty list.
				item.regist_time_millis = Long.parseLong(rs.getString("regist_time_millis"));
				
				notificationList.add(item);
			}
			
			return notificationList;
		} catch (Exception error) { error.printStackTrace(); }
		
		return new ArrayList<MyChildren.Notification>();
	}
}
