/*
 * Builds a CREATE INDEX or CREATE UNIQUE INDEX statement for one table. It can be used as a
 * standalone schema change, or as SQL text that CreateTable and AlterTable append to their own
 * statements.
 */
package com.zenmebex.android.data.migrations;

import android.text.TextUtils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class CreateIndex implements ISchemaChange {
    boolean unique;
    final String[] columnNames;
    final String tableName;

    public CreateIndex(String tableName, String[] columnNames) {
        this.columnNames = columnNames;
        this.tableName = tableName;
    }

    public CreateIndex setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder("CREATE ");
        if(unique) {
            sql.append("UNIQUE ");
        }
        sql.append("INDEX ");
        // The index name uses only the first space-separated word of each entry, while the column
        // list keeps the full entries. For table users with columns {"name DESC", "age"}, this
        // yields CREATE INDEX users_name_age_index ON users(name DESC, age).
        ArrayList<String> indexedColumnNames = new ArrayList<String>();
        for (String s : columnNames) {
            String[] indexedColumnText = TextUtils.split(s, " ");
            indexedColumnNames.add(indexedColumnText[0]);
        }
        sql.append(tableName).append("_").append(TextUtils.join("_", indexedColumnNames)).append("_index ");
        sql.append("ON ").append(tableName);
        sql.append("(").append(TextUtils.join(", ", columnNames)).append(")");
        return sql.toString();
    }

    @Override
    public String[] upSql(SQLiteDatabase db) {
        return new String[] { toSql() };
    }

    @Override
    public String[] downSql(SQLiteDatabase db) {
        throw new IllegalStateException("Irreversible Migration");
    }
}
