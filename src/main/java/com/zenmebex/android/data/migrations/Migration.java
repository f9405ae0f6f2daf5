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
        // change() registers changes each time it is called, so calling up or down twice on one
        // instance would add the changes a second time.
        change();
        for(ISchemaChange change : changes) {
            for(String statement : change.upSql(db)) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void down(SQLiteDatabase db) {
        change();
        // Changes run in the order they were declared, in both directions.
        for(ISchemaChange change : changes) {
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

    protected CreateTable addEntityTable(String tableName) {
        // Every entity table gets an id column and a unique index on _id.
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
        CreateIndex createIndex = addIndex(tableName, columnNames);
        createIndex.setUnique(true);
        return createIndex;
    }
}
