package com.zenmebex.android.data.migrations;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A migration that runs its own SQL. Subclasses override up, and down when the change can be
 * reversed.
 */
public abstract class RawMigration implements IMigration {
    final String name;
    final int version;

    public RawMigration(String name, int version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void down(SQLiteDatabase db) {
        throw new IllegalStateException("Irreversible Migration");
    }
}
