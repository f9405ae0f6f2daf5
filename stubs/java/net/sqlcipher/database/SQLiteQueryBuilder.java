package net.sqlcipher.database;

import android.database.Cursor;

/**
 * Stand-in for SQLCipher's query builder (SQLCipher is served only with Android-native libraries
 * a JVM can't load): hands each call on to the platform SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder {

    final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public void setDistinct(boolean distinct) {
        builder.setDistinct(distinct);
    }

    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    @SuppressWarnings("deprecation")
    public String buildQuery(String[] projectionIn, String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder, String limit) {
        return builder.buildQuery(projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public String buildUnionQuery(String[] subQueries, String sortOrder, String limit) {
        return builder.buildUnionQuery(subQueries, sortOrder, limit);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit) {
        return builder.query(db.database, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
