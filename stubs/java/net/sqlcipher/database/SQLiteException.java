package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's exception (SQLCipher is served only with Android-native libraries a
 * JVM can't load): a platform SQLiteException, so handlers of either kind catch it.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }
}
