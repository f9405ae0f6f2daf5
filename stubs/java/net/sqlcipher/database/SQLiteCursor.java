package net.sqlcipher.database;

import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

/**
 * Stand-in for SQLCipher's cursor (SQLCipher is served only with Android-native libraries a JVM
 * can't load): the platform SQLite cursor; every query of the stand-in SQLiteDatabase returns
 * one unless the caller gave its own cursor factory.
 */
public class SQLiteCursor extends android.database.sqlite.SQLiteCursor {

    public SQLiteCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver, editTable, query);
    }
}
