/*
 * Base for declarative migrations: a subclass implements change() to register schema changes
 * through the helper methods, and up or down rebuild that list and run each change's SQL
 * statements on the database in turn. Every helper appends to the shared changes list, so
 * declaration order in change() sets execution order.
 */
package com.zenmebex.android.data.migrations;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class Migration extends RawMigration {
    List<ISchemaChange> changes;

    public Migration(String name, int version) {
        super(name, version);
        changes = new ArrayList<ISchemaChange>();
    }

    @Override
    public void up(SQLiteDatabase db) {
        // change() registers changes each time it is called, so the list is cleared first to
        // avoid adding the changes a second time when up or down runs again on one instance.
        changes.clear();
        change();
        for(ISchemaChange change : changes) {
            // Each change receives the database, since AlterTable reads the current schema from it
            // to build its statements.
            for(String statement : change.upSql(db)) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void down(SQLiteDatabase db) {
        changes.clear();
        change();
        // Changes are undone in the reverse of the order they were declared.
        for(int i = changes.size() - 1; i >= 0; i--) {
            ISchemaChange change = changes.get(i);
            for(String statement : change.downSql(db)) {
                db.execSQL(statement);
            }
        }
    }

    protected abstract void change();

    protected CreateTable addTable(String tableName) {
        CreateTable table = new CreateTable(tableName);
        changes.add(table);
        return table;
    }

    /**
     * Creates a table that starts with an id column of ColumnType.ID and an _id integer column
     * carrying a unique index.
     */
    protected CreateTable addEntityTable(String tableName) {
        return addTable(tableName)
            .addColumn("id", ColumnType.ID)
            .addColumn("_id", ColumnType.INTEGER)
            .addUniqueIndex("_id");
    }

    protected AlterTable alterTable(String tableName) {
        AlterTable table = new AlterTable(tableName);
        changes.add(table);
        return table;
    }

    protected void dropTable(String tableName) {
        changes.add(new DropTable(tableName));
    }

    protected CreateIndex addIndex(String tableName, String ... columnNames) {
        CreateIndex createIndex = new CreateIndex(tableName, columnNames);
        changes.add(createIndex);
        return createIndex;
    }

    protected CreateIndex addUniqueIndex(String tableName, String ... columnNames) {
        // The index is registered before setUnique runs; this works because its SQL is only
        // rendered when upSql is called.
        CreateIndex createIndex = addIndex(tableName, columnNames);
        createIndex.setUnique(true);
        return createIndex;
    }
}
