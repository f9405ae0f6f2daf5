/*
 * Collects column definitions and index statements for a new table, then emits one CREATE TABLE
 * followed by the index statements; downSql undoes it with a single DROP TABLE.
 */
package com.zenmebex.android.data.migrations;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class CreateTable implements ISchemaChange {
    String tableName;
    List<String> columns;
    List<String> indexes;

    public CreateTable(String tableName) {
        this.tableName = tableName;
        columns = new ArrayList<String>();
        indexes = new ArrayList<String>();
    }

    public CreateTable addColumn(String columnName, ColumnType columnType) {
        // Each column is stored already rendered as "name type", using the type's sql text.
        columns.add(columnName + " " + columnType.sql);
        return this;
    }

    public CreateTable addIndex(String... columns) {
        // The index SQL is rendered now, so the table name and uniqueness are fixed at this call.
        indexes.add(new CreateIndex(tableName, columns).toSql());
        return this;
    }

    public CreateTable addUniqueIndex(String... columns) {
        indexes.add(new CreateIndex(tableName, columns).setUnique(true).toSql());
        return this;
    }

    @Override
    public String[] upSql(SQLiteDatabase db) {
        if(columns.isEmpty()) {
            throw new IllegalStateException("No columns given for table '" + tableName + "'");
        }
        List<String> statements = new ArrayList<String>(indexes.size() + 1);
        // The table is created before its indexes are appended, since each index statement refers
        // to the table.
        statements.add("CREATE TABLE " + tableName + " (" + TextUtils.join(", ", columns) + ")");
        statements.addAll(indexes);
        return statements.toArray(new String[statements.size()]);
    }

    @Override
    public String[] downSql(SQLiteDatabase db) {
        return new String[] {
                "DROP TABLE " + tableName
        };
    }
}
