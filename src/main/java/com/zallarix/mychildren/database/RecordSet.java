/*
 * Copies an SQLite query result into memory as a list of rows. Each row is an insertion-ordered
 * map from the lower-cased column name to the column's string value. Import runs the query on a
 * database that it opens itself or that the caller supplies, drains the cursor, and closes what it
 * opened. Callers then step through the rows with next() and read a column either by its one-based
 * position or by its name, ignoring case. next() must be called before the first read.
 */
package com.zallarix.mychildren.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallarix.mychildren.util.DatabaseUtil;

import java.util.LinkedHashMap;
import java.util.Vector;

public class RecordSet {

	private Vector<LinkedHashMap<String, String>> m_ResultList;
	/**
	 * One-based position of the current row. 0 means before the first row, and row i is list
	 * element i-1.
	 */
	private int m_nCurrentIndex;
	
	public RecordSet() {
		m_ResultList = new Vector<LinkedHashMap<String, String>>();
		m_nCurrentIndex = 0;
	}

	/**
	 * The index grows on every call, even past the end. With two rows, the calls return true,
	 * true, false. After a false, any getter fails on the list lookup.
	 */
	public boolean next() {
		m_nCurrentIndex++;
		if(m_nCurrentIndex <= m_ResultList.size()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only the rows are dropped; the index is left unchanged, so the object is not ready for
	 * reuse.
	 */
	public void close() {
		m_ResultList.clear();
	}

	public String getString(int nColumnIndex)
		throws Exception {
		if(m_nCurrentIndex < 1) {
			throw new Exception("CurrentIndex is < 1");
		}

		LinkedHashMap<String, String> row = m_ResultList.get(m_nCurrentIndex - 1);
		Object[] objArray = row.values().toArray();
		
		// nColumnIndex is one-based, in query column order. Column names equal except for case
		// collapse into one entry and shift later positions. A SQL NULL value reads as null.
		return (String) objArray[nColumnIndex - 1];
	}

	public String getString(String szColumnName)
		throws Exception {
		if(m_nCurrentIndex < 1) {
			throw new Exception("CurrentIndex is < 1");
		}
		// Lower-casing matches the keys that Import stores.
		szColumnName = szColumnName.toLowerCase();

		LinkedHashMap<String, String> row = m_ResultList.get(m_nCurrentIndex - 1);
		
		// A missing column throws here, so a null return can only mean a SQL NULL value.
		if(row.containsKey(szColumnName) == false) {
			throw new Exception("Invalid Key");
		}

		return row.get(szColumnName);
	}

	public int getInt(int nColumnIndex)
		throws Exception {
		if(m_nCurrentIndex < 1) {
			throw new Exception("CurrentIndex is < 1");
		}

		LinkedHashMap<String, String> row = m_ResultList.get(m_nCurrentIndex - 1);
		Object[] objArray = row.values().toArray();
		
		// A NULL value throws NullPointerException on toString, and non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(objArray[nColumnIndex - 1].toString());
	}

	public int getInt(String szColumnName)
		throws Exception {
		if(m_nCurrentIndex < 1) {
			throw new Exception("CurrentIndex is < 1");
		}
		szColumnName = szColumnName.toLowerCase();

		LinkedHashMap<String, String> row = m_ResultList.get(m_nCurrentIndex - 1);
		
		if(row.containsKey(szColumnName) == false) {
			throw new Exception("Invalid Key");
		}

		// Integer.parseInt(null) throws NumberFormatException, so a NULL column fails here instead
		// of returning 0.
		return Integer.parseInt(row.get(szColumnName));
	}

	public long getLong(int nColumnIndex)
		throws Exception {
		if(m_nCurrentIndex < 1) {
			throw new Exception("CurrentIndex is < 1");
		}

		LinkedHashMap<String, String> row = m_ResultList.get(m_nCurrentIndex - 1);
		Object[] objArray = row.values().toArray();
		
		return Long.parseLong(objArray[nColumnIndex - 1].toString());
	}
	
	public long getLong(String szColumnName)
		throws Exception {
		if(m_nCurrentIndex < 1) {
			throw new Exception("CurrentIndex is < 1");
		}
		szColumnName = szColumnName.toLowerCase();

		LinkedHashMap<String, String> row = m_ResultList.get(m_nCurrentIndex - 1);
		
		if(row.containsKey(szColumnName) == false) {
			throw new Exception("Invalid Key");
		}

		return Long.parseLong(row.get(szColumnName));
	}
	
	private void addRecord(LinkedHashMap<String, String> row) {
		m_ResultList.add(row);
	}
	
	/**
	 * Reads from the cursor's current position to its end. Cursor.getString supplies text for
	 * numeric columns too. If an error occurs partway, the rows read so far are kept and returned.
	 */
	private static RecordSet Import(Cursor c) {
		RecordSet cRecordSet = new RecordSet();

		try {
			while(c.moveToNext() == true) {
				LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();

				for(int nColumn = 0; nColumn < c.getColumnCount(); nColumn++) {
					row.put(c.getColumnName(nColumn).toLowerCase(), c.getString(nColumn));
				}

				cRecordSet.addRecord(row);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return cRecordSet;
	}

	public static RecordSet Import(String szDatabaseFileName, String szSQL) {
		SQLiteDatabase db = null;
		Cursor c = null;
		RecordSet cRecordSet = new RecordSet();

		try {
			// The database is opened read-only, so this overload suits SELECT queries only.
			db = SQLiteDatabase.openDatabase(szDatabaseFileName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			DatabaseUtil.OnOpen(db);
			
			c = db.rawQuery(szSQL, null);
			// Errors are printed, not thrown, so the caller gets an empty or partial set and
			// cannot tell a failure from an empty result.
			cRecordSet = Import(c);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// If opening or querying failed, c or db is still null; the inner catch absorbs the
			// resulting NullPointerException.
			try { c.close(); } catch(Exception ex) { }
			try { db.close(); } catch(Exception ex) { }
		}
		
		return cRecordSet;
	}

	/**
	 * The caller keeps ownership of db and only the cursor is closed here, so the database stays
	 * usable afterwards.
	 */
	public static RecordSet Import(SQLiteDatabase db, String szSQL) {
		Cursor c = null;
		RecordSet cRecordSet = new RecordSet();

		try {
			c = db.rawQuery(szSQL, null);
			cRecordSet = Import(c);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			try { c.close(); } catch(Exception ex) { }
		}

		return cRecordSet;
	}
}
