package com.zenmebex.android.data.migrations;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Alters the database schema.
 */
public interface ISchemaChange {
    /**
     * @return List of SQL commands to perform the change.
     */
    String[] upSql(SQLiteDatabase db);

    /**
     * @return List of SQL commands to undo the change.
     */
    String[] downSql(SQLiteDatabase db);
}
