/*
 * Holds migrations in the order they were added and runs those whose versions fall between two
 * database versions, walking the list forward to upgrade and backward to downgrade.
 */
package com.zenmebex.android.data.migrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrationSet {
    List<IMigration> migrations;

    public MigrationSet() {
        migrations = new ArrayList<IMigration>();
    }

    public void add(IMigration migration) {
        migrations.add(migration);
    }

    public void migrate(SQLiteDatabase db, int from, int to) {
        // Equal versions take the upgrade path, which then runs nothing because no version can be
        // both above from and at most to.
        if(from > to) {
            migrateDown(db, from, to);
        }
        else {
            migrateUp(db, from, to);
        }
    }

    void migrateUp(SQLiteDatabase db, int from, int to) {
        for(IMigration migration : migrations) {
            // The range is (from, to]: from 2 to 4 runs versions 3 and 4; failures are rethrown
            // with the migration's version and name.
            if(migration.getVersion() > from &&
               migration.getVersion() <= to) {
                try {
                    migration.up(db);
                }
                catch(Exception e) {
                    throw new RuntimeException(String.format("Migration #%s \"%s\" failed.", migration.getVersion(), migration.getName()), e);
                }
            }
        }
    }

    void migrateDown(SQLiteDatabase db, int from, int to) {
        List<IMigration> reverseMigrations = new ArrayList<IMigration>(migrations);
        Collections.reverse(reverseMigrations);
        for(IMigration migration : reverseMigrations) {
            if(migration.getVersion() <= from &&
               migration.getVersion() > to) {
                migration.down(db);
            }
        }
    }
}
