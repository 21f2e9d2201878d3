/*
 * Keeps a per-day app time allowance, a list of exempt apps and hourly app-usage history in a
 * private SQLite file, and builds pickable app lists from the PackageManager. DBHelper is the only
 * code that touches the database, and Setting, AppInfo and History go through it. Every write
 * reads the current state on one connection and then writes on a second, read-write connection.
 * Settings live in a single row that is always rewritten whole. Usage rows are merged per package
 * and per hour, then grouped in memory by the Stats classes.
 */
package com.zallarix.mychildren.contents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;


import com.zallarix.mychildren.Constants;
import com.zallarix.mychildren.database.RecordSet;
import com.zallarix.mychildren.util.DatabaseUtil;
import com.zallarix.mychildren.util.DateFormatUtil;
import com.zallarix.mychildren.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Constants only to share its fields. All behaviour sits in the static nested classes.
 */
public class TimeLock implements Constants {

	/** Any icon (also an adaptive one, which is no BitmapDrawable) drawn into a 120x120 bitmap. */
	public static Bitmap getBitmap(Drawable drawable) {
		// A fixed ARGB_8888 size makes every icon the same size, whatever the drawable's own
		// bounds or type.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 120, 120);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * One app entry in the selection lists. The choice field is never set in this class, so it
	 * stays false unless a caller sets it.
	 */
	public static class AppInfo {
		public Bitmap icon;
		public String label;
		public String packageName;
		public boolean choice;

		public AppInfo(Bitmap icon, String label, String packageName) {
			super();

			this.icon = icon;
			this.label = label;
			this.packageName = packageName;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and the contains checks below depend only on packageName, compared
			// case-sensitively. An entry with a null packageName equals nothing, not even itself.
			return (o instanceof AppInfo) ? equals((AppInfo) o) : false;
		}

		public boolean equals(AppInfo o) {
			return (packageName != null) ? packageName.equals(o.packageName) : false;
		}

		public static AppInfo valueOf(String packageName) {
			return new AppInfo(null, null, packageName);
		}

		/**
		 * Returns launcher apps with messaging, dialer and home apps pulled to the front, without
		 * this app's own package. When isLoadIcon is false, icons stay null and only labels are
		 * loaded.
		 */
		public static List<AppInfo> getAllApplication(Context context,  boolean isLoadIcon) {
			PackageManager pm = context.getPackageManager();

			// 런처앱 List를 가져온다.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> homeInfoList = pm.queryIntentActivities(intent, 0);

			// 발신앱 List를 가져온다.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			List<ResolveInfo> phoneInfoList = pm.queryIntentActivities(intent, 0);

			// 문자앱 List를 가져온다.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			List<ResolveInfo> smsInfoList = pm.queryIntentActivities(intent, 0);

			// Priority list in SMS, dialer, home order. Every matching activity is kept here,
			// duplicates included, and its order decides the final head of the list.
			List<ResolveInfo> appInfoList = new ArrayList<ResolveInfo>();
			if (smsInfoList != null)
				appInfoList.addAll(smsInfoList);
			if (phoneInfoList != null)
				appInfoList.addAll(phoneInfoList);
			if (homeInfoList != null)
				appInfoList.addAll(homeInfoList);

			// 설치된 전체앱 List를 가져온다.
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

			ArrayList<AppInfo> appInfoList2 = new ArrayList<AppInfo>();
			if (resolveInfoList != null) {
				for (ResolveInfo resolveInfo : resolveInfoList) {
					Bitmap src = null;
					Bitmap icon = null;
					String label = null;

					if (isLoadIcon)
						src = getBitmap(resolveInfo.loadIcon(pm));
					if (isLoadIcon)
						icon = Bitmap.createScaledBitmap(src, 120, 120, true);
					label = resolveInfo.loadLabel(pm).toString();

					String packageName = resolveInfo.activityInfo.packageName;

					// The own-package and priority checks ignore case, but the duplicate check on
					// the next lines uses AppInfo.equals, which does not.
					if (!context.getPackageName().equalsIgnoreCase(packageName)) {
						boolean isHomeApp = false;
						// Apps in the priority list are left out here so they appear only once, at
						// the head of the list.
						for (ResolveInfo appInfo : appInfoList) {
							if (appInfo.activityInfo.packageName.equalsIgnoreCase(packageName)) {
								isHomeApp = true;
								break;
							}
						}
						if (!isHomeApp) {
							AppInfo appInfo = new AppInfo(icon, label, packageName);
							if (!appInfoList2.contains(appInfo))
								appInfoList2.add(appInfo);
						}
					}
				}
			}

			// app title을 오름차순 정렬한다.
			Collections.sort(appInfoList2, new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					// Sorts by label ignoring case. Labels come from loadLabel(...).toString() for
					// every entry.
					return o1.label.compareToIgnoreCase(o2.label);
				}
			});

			// phone app을 최상위로 추가
			try {
				// Needs a package with this exact name. If it is absent, getApplicationInfo throws
				// and the catch below leaves the list unchanged.
				ApplicationInfo appInfo = pm.getApplicationInfo("com.android.phone", PackageManager.GET_META_DATA);
				Bitmap src = null;
				Bitmap icon = null;
				String label = null;

				if (isLoadIcon)
					src = getBitmap(appInfo.loadIcon(pm));
				if (isLoadIcon)
					icon = Bitmap.createScaledBitmap(src, 120, 120, true);
				label = appInfo.loadLabel(pm).toString();

				String packageName = appInfo.packageName;
				AppInfo newAppInfo = new AppInfo(icon, label, packageName);
				if (!appInfoList2.contains(newAppInfo))
					appInfoList2.add(0, newAppInfo);

			} catch (Exception e) {
			}
				
			// 문자, 발신, 런처앱을 최상위로 추가
			for (ResolveInfo resolveInfo : appInfoList) {
				Bitmap src = null;
				Bitmap icon = null;
				String label = null;

				if (isLoadIcon)
					src = getBitmap(resolveInfo.loadIcon(pm));
				if (isLoadIcon)
					icon = Bitmap.createScaledBitmap(src, 120, 120, true);
				label = resolveInfo.loadLabel(pm).toString();

				String packageName = resolveInfo.activityInfo.packageName;

				if (!context.getPackageName().equalsIgnoreCase(packageName)) {
					AppInfo appInfo = new AppInfo(icon, label, packageName);
					if (!appInfoList2.contains(appInfo))
						appInfoList2.add(0, appInfo);
				}
			}

			return appInfoList2;
		}
	
		/**
		 * Fills the exempt list once, with dialer apps, SMS apps and the phone package. If a list
		 * is already stored, even an empty one, or no settings row exists, nothing changes.
		 */
		public static void setTimeLockDefaultExceptApp(Context context) {

			Setting setting = DBHelper.getSetting(context);
			if (setting == null)
				return;
			
			if (setting.exceptAppList != null)
				return;

			PackageManager pm = context.getPackageManager();
			ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>();
			
			{ // 발신앱 List
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				List<ResolveInfo> phoneInfoList = pm.queryIntentActivities(intent, 0);

				for (ResolveInfo appInfo : phoneInfoList) {
					String label = appInfo.loadLabel(pm).toString();
					String packageName = appInfo.activityInfo.packageName;
					
					if (!context.getPackageName().equalsIgnoreCase(packageName)) {
						AppInfo newAppInfo = new AppInfo(null, label, packageName);
						if (!appInfoList.contains(newAppInfo))
							appInfoList.add(newAppInfo);
					}						
				}
			}
			
			{ // 문자앱 List를 가져온다.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				List<ResolveInfo> smsInfoList = pm.queryIntentActivities(intent, 0);

				for (ResolveInfo appInfo : smsInfoList) {
					String label = appInfo.loadLabel(pm).toString();
					String packageName = appInfo.activityInfo.packageName;
					
					if (!context.getPackageName().equalsIgnoreCase(packageName)) {
						AppInfo newAppInfo = new AppInfo(null, label, packageName);
						if (!appInfoList.contains(newAppInfo))
							appInfoList.add(newAppInfo);
					}						
				}
			}
			
			{ // 발신앱 추가
				try {
					ApplicationInfo appInfo = pm.getApplicationInfo("com.android.phone", PackageManager.GET_META_DATA);
					String label = appInfo.loadLabel(pm).toString();
					String packageName = appInfo.packageName;
					AppInfo newAppInfo = new AppInfo(null, label, packageName);
					if (!appInfoList.contains(newAppInfo))
						appInfoList.add(newAppInfo);
				} catch (Exception e) {
				}
			}

			// Icons are null and only label and package are stored, so the list can be saved as
			// JSON.
			Setting.setAppInfoList(context, appInfoList);

		}
	}

	/**
	 * Usage for one package in one hour. useMillisSeconds is an int here, while the Stats types
	 * add it up in a long.
	 */
	public static class History {
		public String packageName;
		public String yyyymmddhh;
		public String label;
		public int flags;
		public int useMillisSeconds;

		public History(String packageName, String yyyymmddhh) {
			super();

			this.packageName = packageName;
			this.yyyymmddhh = yyyymmddhh;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof History) ? equals((History) o) : false;
		}

		public boolean equals(History o) {
			// Both keys must be non-null and equal. A record with a null key is not equal even to
			// itself.
			return ((packageName != null) ? packageName.equals(o.packageName) : false) && ((yyyymmddhh != null) ? yyyymmddhh.equals(o.yyyymmddhh) : false);
		}

		public static History valueOf(String packageName, String yyyymmddhh) {
			return new History(packageName, yyyymmddhh);
		}

		public static class Stats {
			public static class Application {
				public Bitmap icon;
				public String packageName;
				public String label;
				public int flags;
				public long useMillisSeconds;

				public Application(String packageName) {
					super();

					this.packageName = packageName;
				}

				@Override
				public boolean equals(Object o) {
					return (o instanceof Application) ? equals((Application) o) : false;
				}

				public boolean equals(Application o) {
					return (packageName != null) ? packageName.equals(o.packageName) : false;
				}

				public static Application valueOf(String packageName) {
					return new Application(packageName);
				}

				/**
				 * Groups records by package in order of first appearance, adding up use time.
				 * Label and flags come from the first record. For example, a 1000, b 500, a 2000
				 * gives a 3000, b 500.
				 */
				public static List<Application> getStats(List<History> historyList) {
					List<Application> applicationList = new ArrayList<Application>();

					for (History history : historyList) {
						Application app = Application.valueOf(history.packageName);
						// A fresh Application is built only to look up a match by packageName.
						// indexOf then returns the stored one, which gets the added time.
						if (applicationList.contains(app)) {
							app = applicationList.get(applicationList.indexOf(app));
							app.useMillisSeconds += history.useMillisSeconds;
						} else {
							app.label = history.label;
							app.flags = history.flags;
							app.useMillisSeconds = history.useMillisSeconds;
							applicationList.add(app);
						}
					}

					return applicationList;
				}
			}

			public static class Hour {
				public String hour;
				public long useMillisSeconds;

				public Hour(String hour) {
					super();

					this.hour = hour;
				}

				@Override
				public boolean equals(Object o) {
					return (o instanceof Hour) ? equals((Hour) o) : false;
				}

				public boolean equals(Hour o) {
					return (hour != null) ? hour.equals(o.hour) : false;
				}

				public static Hour valueOf(String hour) {
					return new Hour(hour);
				}

				public static List<Hour> getStats(List<History> historyList) {
					List<Hour> hourList = new ArrayList<Hour>();

					for (History history : historyList) {
						// Characters 8 and 9 of yyyymmddhh are the two-digit hour. Strings shorter
						// than 10 characters throw here. The result keeps first-appearance order
						// and is not sorted by hour.
						Hour hour = Hour.valueOf(history.yyyymmddhh.substring(8, 10));
						if (hourList.contains(hour)) {
							hour = hourList.get(hourList.indexOf(hour));
							hour.useMillisSeconds += history.useMillisSeconds;
						} else {
							hour.useMillisSeconds = history.useMillisSeconds;
							hourList.add(hour);
						}
					}

					return hourList;
				}
			}
		}
	}

	/**
	 * Holds the single settings row. dayRemain is declared after dayTime, so its initializer sees
	 * DEFAULT_DAY_TIME.
	 */
	public static class Setting {
		private static final long DEFAULT_DAY_TIME = 600000;	// 10분

		public String password = null;
		public boolean autoStart = false;
		public long dayTime = DEFAULT_DAY_TIME;
		public long dayRemain = dayTime;
		public String initDayRemain = null;	// yyyyMMdd
		public String exceptAppList = null;	// json

		/**
		 * Call this before reading dayRemain each day. When the stored date differs from today,
		 * including when none is stored yet, the remaining time is reset to the full daily
		 * allowance and saved.
		 */
		public static void initDayRemainPerDay(Context context) {
			Setting setting = DBHelper.getSetting(context);
			if (setting != null) {
				String initDayRemain = setting.initDayRemain;
				String yyyymmdd = DateFormatUtil.format("yyyyMMdd", new Date(System.currentTimeMillis()));
				if (!yyyymmdd.equals(initDayRemain)) {
					setting.initDayRemain = yyyymmdd;					
					setting.dayRemain = setting.dayTime;
					DBHelper.setSetting(context, setting);
				}
			}
		}

		/**
		 * Always returns a list, never null. If the JSON is malformed, entries already parsed are
		 * kept and the rest are dropped.
		 */
		public static List<AppInfo> getAppInfoList(Context context) {
			List<AppInfo> appInfoList = new ArrayList<AppInfo>();
			
			Setting setting = DBHelper.getSetting(context);
			if (setting == null)
				return appInfoList;
						
			try {
				if (setting.exceptAppList == null)
					return appInfoList;

				JSONArray jls = new JSONArray(setting.exceptAppList);

				for (int i = 0; i < jls.length(); i++) {
					JSONObject jo = jls.getJSONObject(i);
					String label = jo.getString("LABEL");
					String packageName = jo.getString("PACKAGE_NAME");
					appInfoList.add(new AppInfo(null, label, packageName));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return appInfoList;
		}

		/**
		 * Clears icons on the caller's own objects before saving. The whole settings row is then
		 * rewritten through setSetting, with only exceptAppList changed.
		 */
		public static void setAppInfoList(Context context, List<AppInfo> appInfoList) {
			for (AppInfo appInfo : appInfoList) {
				appInfo.icon = null;
			}

			try {
				JSONArray jls = new JSONArray();
				for (AppInfo appInfo : appInfoList) {
					JSONObject jo = new JSONObject();
					jo.put("LABEL", appInfo.label);
					jo.put("PACKAGE_NAME", appInfo.packageName);
					jls.put(jo);
				}
				
				Setting setting = DBHelper.getSetting(context);
				if (setting == null)
					return;
				setting.exceptAppList = jls.toString();
				DBHelper.setSetting(context, setting);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class DBHelper {
		/**
		 * Every DBHelper method works on this one file, named TimeLock.sqlite.
		 */
		public static String getDBPath(Context context) throws Exception {
			return getDBPath(context, "TimeLock");
		}

		public static String getDBPath(Context context, String dbName) throws Exception {
			// <app private database directory>/<dbName>.sqlite
			String db = String.format((Locale) null, "%s.sqlite", dbName);
			File file = context.getDatabasePath(db);
			File dir = file.getParentFile();
			// The directory is created so that a first asset copy or open has a parent folder to
			// write into.
			if (dir != null && !dir.exists())
				dir.mkdirs();
			return file.getAbsolutePath();
		}

		public static void createFromAsset(Context context, boolean force) {
			try {
				String dbPath = getDBPath(context);
				// Copies the bundled database only when it is missing or force is set. force
				// overwrites the existing file along with its settings and history.
				if (force || !new File(dbPath).exists()) {
					String assetName = "TimeLock.sqlite";
					Util.copyFromAsset(context, assetName, dbPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Inserts a default row only when the table is empty, so the table holds at most one
		 * settings row. Returns false on any error.
		 */
		public static boolean initDefaultSetting(Context context) {
			String getSetting = " select  count(*) cnt " + " from    tbtimelock_setting ";
			String insertSetting = " insert into tbtimelock_setting (password, auto_start, day_time, day_remain, init_day_remain, except_app_list) " + " values  ('%s', '%s', '%s', '%s', '%s', '%s') ";
			
			Setting setting = new Setting();

			getSetting = String.format((Locale) null, getSetting);
			// Null fields are formatted with %s as the literal text null, for example
			// init_day_remain = 'null'. getSetting later turns that text back into null.
			insertSetting = String.format((Locale) null, insertSetting, setting.password, Boolean.toString(setting.autoStart), Long.toString(setting.dayTime), Long.toString(setting.dayRemain),
					setting.initDayRemain, setting.exceptAppList);

			SQLiteDatabase db = null;
			try {
				String dbPath = getDBPath(context);
				// The count is read through RecordSet before the read-write connection opens. The
				// decision below rests on that earlier read.
				RecordSet rs = RecordSet.Import(dbPath, getSetting);

				db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				DatabaseUtil.OnOpen(db);

				if (rs.next() && rs.getInt("cnt") == 0) {
					db.execSQL(insertSetting);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					// A failed close, or db still null because opening failed, is ignored so the
					// result is not lost.
					db.close();
				} catch (Exception e1) {
				}
			}

			return true;
		}

		/**
		 * Returns the first row only, or null when the table is empty or any value fails to parse.
		 * Every caller checks for null.
		 */
		public static Setting getSetting(Context context) {
			final String getSetting = " select  * " + " from    tbtimelock_setting ";

			String sql = String.format((Locale) null, getSetting);

			try {
				String dbPath = getDBPath(context);
				RecordSet rs = RecordSet.Import(dbPath, sql);

				if (rs.next()) {
					Setting setting = new Setting();

					setting.password = rs.getString("password");
					setting.autoStart = Boolean.parseBoolean(rs.getString("auto_start"));
					// Numbers are stored as text, so a non-numeric value throws, the catch runs,
					// and the method returns null.
					setting.dayTime = Long.parseLong(rs.getString("day_time"));
					setting.dayRemain = Long.parseLong(rs.getString("day_remain"));
					setting.initDayRemain = rs.getString("init_day_remain");
					setting.exceptAppList = rs.getString("except_app_list");
					// Compared ignoring case, so stored text such as NULL also becomes null.
					setting.password = ("null".equalsIgnoreCase(setting.password)) ? null : setting.password;
					setting.initDayRemain = ("null".equalsIgnoreCase(setting.initDayRemain)) ? null : setting.initDayRemain;
					setting.exceptAppList = ("null".equalsIgnoreCase(setting.exceptAppList)) ? null : setting.exceptAppList;

					return setting;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Overwrites every row with the given values, since the update has no where clause.
		 * Returns true even when nothing was written.
		 */
		public static boolean setSetting(Context context, Setting setting) {
			String getSetting = " select  count(*) cnt " + " from    tbtimelock_setting ";
			String updateSetting = " update  tbtimelock_setting " + " set     password = '%s', " + "         auto_start = '%s', " + "         day_time = '%s', "
					+ "         day_remain = '%s', " + "         init_day_remain = '%s', " + "         except_app_list = '%s' ";

			// 작은따옴표 escape
			String password = (setting.password != null) ? setting.password.replace("'", "''") : null;
			String initDayRemain = (setting.initDayRemain != null) ? setting.initDayRemain.replace("'", "''") : null;
			String exceptAppList = (setting.exceptAppList != null) ? setting.exceptAppList.replace("'", "''") : null;

			getSetting = String.format((Locale) null, getSetting);
			updateSetting = String.format((Locale) null, updateSetting, password, Boolean.toString(setting.autoStart), Long.toString(setting.dayTime), Long.toString(setting.dayRemain),
					initDayRemain, exceptAppList);

			SQLiteDatabase db = null;
			try {
				String dbPath = getDBPath(context);
				RecordSet rs = RecordSet.Import(dbPath, getSetting);

				db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				DatabaseUtil.OnOpen(db);

				// Updates unless the count query reports zero rows. An empty table is left empty,
				// and initDefaultSetting must run first.
				if (!rs.next() || rs.getInt("cnt") != 0) {
					db.execSQL(updateSetting);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					db.close();
				} catch (Exception e1) {
				}
			}
			return true;
		}

		/**
		 * Merges usage into one row per package and hour. A new key is inserted. An existing one
		 * has the time added and its label and flags overwritten, so 5000 stored plus 2000 becomes
		 * 7000.
		 */
		public static boolean addHistory(Context context, History history) {
			if (history.label != null)
				history.label = history.label.replace("'", "''");
			String getHistory = " select  count(*) cnt " + " from    tbtimelock_history " + " where   package_name = '%s' " + " and     yyyymmddhh = '%s' ";
			String upadteIncreaseUseMillisSeconds = " update  tbtimelock_history " + " set     label = '%s', " + "         flags = %d, "
					+ "         use_millis_seconds = use_millis_seconds + %d " + " where   package_name = '%s' " + " and     yyyymmddhh = '%s' ";
			String insertHistory = " insert into tbtimelock_history (package_name, yyyymmddhh, label, flags, use_millis_seconds) "
					+ " values  ('%s', '%s', '%s', %d, %d) ";

			getHistory = String.format((Locale) null, getHistory, history.packageName, history.yyyymmddhh);
			upadteIncreaseUseMillisSeconds = String.format((Locale) null, upadteIncreaseUseMillisSeconds, history.label, history.flags, history.useMillisSeconds, history.packageName, history.yyyymmddhh);
			insertHistory = String.format((Locale) null, insertHistory, history.packageName, history.yyyymmddhh, history.label, history.flags, history.useMillisSeconds);

			SQLiteDatabase db = null;
			try {
				String dbPath = getDBPath(context);
				RecordSet rs = RecordSet.Import(dbPath, getHistory);

				db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				DatabaseUtil.OnOpen(db);

				// If the count query returns no row, the else branch runs the update rather than
				// an insert.
				if (rs.next() && rs.getInt("cnt") == 0) {
					db.execSQL(insertHistory);
				} else {
					db.execSQL(upadteIncreaseUseMillisSeconds);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					db.close();
				} catch (Exception e1) {
				}
			}

			return true;
		}

		public static boolean delOldHistory(Context context) {
			// Days apart by the calendar (julianday), not by the difference of yyyyMMdd numbers.
			String today = DateFormatUtil.format("yyyy-MM-dd", new Date());
			// Turns the first eight characters of yyyymmddhh into a date string that julianday
			// understands, so days are counted across month and year ends.
			final String day = "julianday(substr(yyyymmddhh,1,4) || '-' || substr(yyyymmddhh,5,2) || '-' || substr(yyyymmddhh,7,2))";
			// Keeps rows within three calendar days of today, in either direction. A row four days
			// old gives -4 < -3 and is deleted, while one three days old gives -3 and is kept.
			final String delHistory = " delete " + " from    tbtimelock_history " + " where   " + day + " - julianday(?) > 3 " + " or      " + day + " - julianday(?) < -3 ";

			SQLiteDatabase db = null;
			try {
				String path = getDBPath(context);

				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				DatabaseUtil.OnOpen(db);

				// Today is passed as a bound argument, used once for each comparison.
				db.execSQL(delHistory, new Object[] { today, today });
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					db.close();
				} catch (Exception e1) {
				}
			}
			return true;
		}

		/**
		 * Returns every hourly row whose first eight characters match yyyymmdd. On any error it
		 * returns an empty list, never null.
		 */
		public static List<History> getHistory(Context context, String yyyymmdd) {
			final String getHistory = " select  * " + " from    tbtimelock_history " + " where   substr(yyyymmddhh,1,8) = '%s' ";

			String sql = String.format((Locale) null, getHistory, yyyymmdd);

			try {
				String path = getDBPath(context);
				RecordSet rs = RecordSet.Import(path, sql);

				List<History> historyList = new ArrayList<History>();

				while (rs.next()) {
					History history = new History(rs.getString("package_name"), rs.getString("yyyymmddhh"));
					history.label = rs.getString("label");
					history.flags = rs.getInt("flags");
					// The total is read as an int, matching History.useMillisSeconds.
					history.useMillisSeconds = rs.getInt("use_millis_seconds");

					historyList.add(history);
				}

				return historyList;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return new ArrayList<History>();
		}
	}
}
