package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import java.io.File;

/**
 * Stand-in for SQLCipher's database (SQLCipher is served only with Android-native libraries a JVM
 * can't load): wraps a platform android.database.sqlite.SQLiteDatabase and hands each call on to
 * it. The password given when opening is accepted and NOT applied: files are plain, unencrypted
 * SQLite, and SQLCipher's own SQL (ATTACH ... KEY, sqlcipher_export) fails as plain SQLite
 * would have it.
 */
public class SQLiteDatabase {

    /** A platform cursor factory, so a caller's factory can be handed on unchanged. */
    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    // Used when the caller gives no factory: cursors then are this package's SQLiteCursor.
    static final CursorFactory CURSOR_FACTORY = new CursorFactory() {
        @Override
        public Cursor newCursor(android.database.sqlite.SQLiteDatabase db, SQLiteCursorDriver driver,
                String editTable, SQLiteQuery query) {
            return new SQLiteCursor(driver, editTable, query);
        }
    };

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native code here; the platform's SQLite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file,
                factory != null ? factory : CURSOR_FACTORY));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path,
                factory != null ? factory : CURSOR_FACTORY));
    }

    public int getVersion() {
        return database.getVersion();
    }

    public void setVersion(int version) {
        database.setVersion(version);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    /**
     * Runs one statement as given; a statement that returns rows (such as SELECT) is run as a
     * query whose rows are stepped through and dropped.
     */
    public void rawExecSQL(String sql) {
        if (android.database.DatabaseUtils.getSqlStatementType(sql) == android.database.DatabaseUtils.STATEMENT_SELECT) {
            Cursor cursor = database.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    // Rows are not used.
                }
            } finally {
                cursor.close();
            }
        } else {
            database.execSQL(sql);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
