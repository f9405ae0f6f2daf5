package com.zenmebex.android.data.migrations;

/**
 * SQLite column types used by the migrations. The sql text is written straight after the column
 * name in CREATE TABLE and ALTER TABLE ... ADD COLUMN statements.
 */
public enum ColumnType {
    ID("INTEGER PRIMARY KEY AUTOINCREMENT"),
    INTEGER("INTEGER"),
    TEXT("TEXT"),
    BOOLEAN("BOOLEAN"),
    REAL("REAL");

    final String sql;

    ColumnType(String sql) {
        this.sql = sql;
    }

    /**
     * Same as sql, so a type can be formatted directly into a column definition.
     */
    @Override
    public String toString() {
        return sql;
    }
}
