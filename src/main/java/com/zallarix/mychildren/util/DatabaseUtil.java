/*
 * Provides a static hook that takes an SQLite database; its body runs no statements.
 */
package com.zallarix.mychildren.util;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseUtil {

    public static void OnOpen(SQLiteDatabase db)
    {
    }

}
