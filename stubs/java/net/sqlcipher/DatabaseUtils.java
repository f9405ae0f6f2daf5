package net.sqlcipher;

import android.content.ContentValues;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for SQLCipher's DatabaseUtils (SQLCipher is served only with Android-native libraries
 * a JVM can't load): the insert helper, handing each row on to SQLiteDatabase.insert.
 */
public class DatabaseUtils {

    public static class InsertHelper {

        final SQLiteDatabase database;
        final String table;

        public InsertHelper(SQLiteDatabase database, String table) {
            this.database = database;
            this.table = table;
        }

        /** Returns the new row's id, or -1 when the row could not be inserted. */
        public long insert(ContentValues values) {
            return database.insert(table, null, values);
        }

        /** Nothing is held between inserts, so there is nothing to release. */
        public void close() {
        }
    }
}
