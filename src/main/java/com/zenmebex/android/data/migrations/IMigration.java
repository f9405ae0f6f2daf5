package com.zenmebex.android.data.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public interface IMigration {
    /**
     * @return The version number of this migration.
     */
    int getVersion();

    /**
     * @return The name of this migration.
     */
    String getName();

    /**
     * Performs the changes necessary to upgrade the database.
     */
    void up(SQLiteDatabase db);

    /**
     * Performs the changes necessary to downgrade the database.
     */
    void down(SQLiteDatabase db);
}
