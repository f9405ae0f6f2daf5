package com.zenmebex.android.data.migrations;

import android.database.Cursor;
import android.text.TextUtils;

import com.zenmebex.android.util.Strings;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Optional:
 *  - add
 *  - remove
 *  - rename
 *  - index
 *
 * Required:
 *  - table
 *
 */
public class AlterTable implements ISchemaChange {
    /**
     * The lazy group captures text up to the first closing parenthesis, so a column type such as
     * DECIMAL(10, 2) would cut the column list short.
     */
    static final Pattern COLUMNS_PATTERN = Pattern.compile("\\((.*?)\\)");
    /**
     * A column definition is its name, one space, then everything else, which is carried over
     * unchanged as the column's schema.
     */
    static final Pattern COLUMN_PATTERN = Pattern.compile("^(\\w+) (.*)$");
    String tableName;
    String renameTableName;
    ColumnAdditionMap columnAdditions;
    ColumnModificationMap columnModifications;
    List<String> indexes;

    /**
     * Entry point for alterations to existing tables.
     *
     * @param tableName The name of the table to alter.
     */
    public AlterTable(String tableName) {
        this.tableName = tableName;
        columnAdditions = new ColumnAdditionMap();
        columnModifications = new ColumnModificationMap();
        indexes = new ArrayList<String>();
    }

    /**
     * Add a column to the table without column fill.
     *
     * @param columnName The name of the column to add.
     * @param columnType The type of the column to add.
     * @see com.zenmebex.android.data.migrations.AlterTable#addColumn(String, ColumnType, String)
     */
    public AlterTable addColumn(String columnName, ColumnType columnType) {
        return addColumn(columnName, columnType, null);
    }

    /**
     * Add a column to the table with column fill.
     * If the table is being modified and the column intersects,
     * an exception is thrown.
     *
     * @param columnName The name of the column to add.
     * @param columnType The type of the column to add.
     * @param fillValue An arbitrary value to fill the column with post-addition.
     */
    public AlterTable addColumn(String columnName, ColumnType columnType, String fillValue) {
        // An addition is refused when the same column already has a removal or rename queued,
        // because the rebuild would otherwise treat it twice.
        if(columnModifications.get(columnName) != null) {
            throw new IllegalStateException("Cannot add column '" + columnName + "' due to existing modifications. Use a separate alter table statement.");
        }
        columnAdditions.put(new ColumnAddition(columnName, columnType, fillValue));
        return this;
    }

    /**
     * Remove a column from the table.
     * Handles removing added columns due to the way it executes the modifications.
     *
     * @param columnName The column to remove.
     */
    public AlterTable removeColumn(String columnName) {
        // Removing a column that was only queued for addition just drops the addition, so it is
        // never created and no rebuild is needed for it.
        if(columnAdditions.remove(columnName) == null) {
            columnModifications.put(new ColumnRemove(columnName));
        }
        return this;
    }

    /**
     * Rename a column.
     *
     * @param columnName The column to rename.
     * @param newColumnName The new name of the column.
     */
    public AlterTable renameColumn(String columnName, String newColumnName) {
        columnModifications.put(new ColumnRename(columnName, newColumnName));
        return this;
    }

    /**
     * Rename the table.
     *
     * @param newTableName The new name of the table.
     */
    public AlterTable renameTable(String newTableName) {
        if(renameTableName != null) {
            throw new IllegalStateException("Table has already been renamed: '" + renameTableName + "'.");
        }
        renameTableName = newTableName;
        return this;
    }

    @Override
    public String[] upSql(SQLiteDatabase db) {
        // At least one change is required; an empty alteration is treated as a mistake in the
        // migration, not a no-op.
        if(columnAdditions.isEmpty() && indexes.isEmpty() && renameTableName == null && columnModifications.isEmpty()) {
            throw new IllegalStateException("No alterations given for table '" + tableName + "'");
        }
        List<String> statements = new ArrayList<String>(columnAdditions.size());
        for(ColumnAddition columnAddition : columnAdditions) {
            // Additions go first as plain ADD COLUMN statements; the rebuild below runs later and
            // copies these columns too.
            statements.add(alter("ADD COLUMN", columnAddition.columnName, columnAddition.columnType.sql));
            String fillSql = columnAddition.getFillSql();
            if(fillSql != null) {
                statements.add(fillSql);
            }
        }
        if(!columnModifications.isEmpty()) {
            // Removals and renames rebuild the table, starting from the CREATE TABLE text stored
            // in sqlite_master for the current name.
            Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
            if(!c.moveToFirst()) {
                throw new IllegalStateException("Could not load the existing schema for table '" + tableName + "'");
            }
            String existingSchema = c.getString(0);
            c.close();

            Matcher columnsMatcher = COLUMNS_PATTERN.matcher(existingSchema);
            if(!columnsMatcher.find()) {
                throw new IllegalStateException("Could not find the columns in '" + existingSchema + "' using '" + columnsMatcher.toString() + "");
            }
            // Columns are split on a comma with at most one following space, so "a INTEGER, b
            // TEXT" gives "a INTEGER" and "b TEXT".
            String[] existingColumns = columnsMatcher.group(1).split(",\\s?");

            List<String> insertColumnNames = new ArrayList<String>();
            List<String> selectColumnNames = new ArrayList<String>();
            List<String> newColumnSchemas = new ArrayList<String>();
            for(String existingColumn : existingColumns) {
                Matcher columnMatcher = COLUMN_PATTERN.matcher(existingColumn);
                if(!columnMatcher.find()) {
                    throw new IllegalStateException("Could not understand the column '" + existingColumn + "'");
                }
                String columnName = columnMatcher.group(1);
                String columnSchema = columnMatcher.group(2);
                ColumnModification modification = columnModifications.get(columnName);
                if(modification == null) {
                    // Columns without a queued change are copied under the same name and schema.
                    modification = new ColumnTransfer(columnName);
                }
                // Removed columns are left out of the insert list, the select list and the new
                // schema alike.
                if(!ColumnRemove.class.isInstance(modification)) {
                    insertColumnNames.add(modification.getInsertColumnName());
                    selectColumnNames.add(modification.getSelectColumnName());
                    newColumnSchemas.add(modification.toSql(columnSchema));
                }
            }

            // Index statements are read before the table is renamed, while they still refer to the
            // table under its current name.
            List<String> existingIndexes = collectIndexes(db);
            Set<String> renamedColumns = columnModifications.getRenamedColumnNames();
            Set<String> removedColumns = columnModifications.getRemovedColumnNames();
            for(String indexStatement : existingIndexes) {
                // Automatic indexes have no statement text; the new table's constraints recreate them.
                if(indexStatement == null) {
                    continue;
                }
                Matcher indexColumnsMatcher = COLUMNS_PATTERN.matcher(indexStatement);
                if(indexColumnsMatcher.find()) {
                    String[] columns = indexColumnsMatcher.group(1).split(",\\s?");
                    Set<String> columnsSet = Sets.newHashSet(columns);
                    Set<String> intersection;
                    intersection = Sets.intersection(removedColumns, columnsSet);
                    // An index that covers any removed column is dropped and not recreated.
                    if (!intersection.isEmpty()) {
                        continue;
                    }
                    intersection = Sets.intersection(renamedColumns, columnsSet);
                    if (!intersection.isEmpty()) {
                        List<String> newIndexedColumns = new ArrayList<String>();
                        for(String columnName : columns) {
                            ColumnModification columnModification = columnModifications.get(columnName);
                            if(columnModification != null) {
                                newIndexedColumns.add(columnModification.getInsertColumnName());
                            }
                            else {
                                newIndexedColumns.add(columnName);
                            }
                        }
                        // Renamed columns are swapped into the index's column list, for example
                        // (a, b) with a renamed to c becomes (c, b).
                        String newIndexStatement = indexColumnsMatcher.replaceFirst(String.format("(%s)", TextUtils.join(", ", newIndexedColumns)));
                        // The generated index name is updated the same way, so t_a_b_index becomes
                        // t_c_b_index; names not built by CreateIndex stay unchanged.
                        newIndexStatement = newIndexStatement.replaceAll(String.format("%s_index ON", Strings.join("_", columns)), String.format("%s_index ON", TextUtils.join("_", newIndexedColumns)));
                        indexes.add(newIndexStatement);
                    }
                    else {
                        indexes.add(indexStatement);
                    }
                }
            }

            // Added columns already exist on the old table from the earlier statements, so they
            // are copied across by name.
            for(ColumnAddition columnAddition : columnAdditions) {
                insertColumnNames.add(columnAddition.columnName);
                selectColumnNames.add(columnAddition.columnName);
                newColumnSchemas.add(String.format("%s %s", columnAddition.columnName, columnAddition.columnType));
            }

            // If every column is removed, nothing would be left to create or copy, so this fails.
            if(insertColumnNames.isEmpty()) {
                throw new IllegalStateException("No columns remaining in table '" + tableName + "'");
            }
            String tempTableName = "tmp_" + tableName;
            // The old table is renamed first, which frees its name for the rebuilt table created
            // next.
            statements.add(alter("RENAME TO " + tempTableName));
            // The new CREATE TABLE keeps the stored statement's text and swaps only the
            // parenthesised column list.
            statements.add(columnsMatcher.replaceFirst(String.format("(%s)", TextUtils.join(", ", newColumnSchemas))));
            statements.add("INSERT INTO " + tableName + "(" + TextUtils.join(", ", insertColumnNames) + ") SELECT " + TextUtils.join(", ", selectColumnNames) + " FROM " + tempTableName);
            // Dropping the temporary table also removes its indexes, which is why the ones
            // collected above are added again below.
            statements.add("DROP TABLE " + tempTableName);
        }
        // Indexes are created only after the rebuild, so they are placed on the new table.
        statements.addAll(indexes);
        if(renameTableName != null) { //Always execute this alter last, the statements above use the old table name
            statements.add(alter("RENAME TO", renameTableName));
        }
        return statements.toArray(new String[statements.size()]);
    }

    @Override
    public String[] downSql(SQLiteDatabase db) {
        throw new IllegalStateException("Irreversible Migration");
    }

    /**
     * Top level method for altering the table.
     * @return An alter statement.
     */
    String alter(String ... parts) {
        // Each part is appended after a single space, for example alter("RENAME TO", "x") gives
        // "ALTER TABLE t RENAME TO x".
        StringBuilder statement = new StringBuilder("ALTER TABLE ").append(tableName);
        for(String part : parts) {
            statement.append(" ").append(part);
        }
        return statement.toString();
    }

    /**
     * Gathers all create statements for indexes on the table.
     * @return List of indexs currently on the table.
     */
    List<String> collectIndexes(SQLiteDatabase db) {
        List<String> existingIndexes = new ArrayList<String>();
        // Returns the stored CREATE INDEX text for every index whose tbl_name is this table.
        Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'index' AND tbl_name = ?", new String[] { tableName });
        while(c.moveToNext()) {
            existingIndexes.add(c.getString(0));
        }
        c.close();
        return existingIndexes;
    }

    /**
     * Add an index.
     */
    public AlterTable addIndex(String ... columns) {
        // The statement is built right away using the current table name, and it runs before any
        // table rename.
        indexes.add(new CreateIndex(tableName, columns).toSql());
        return this;
    }

    /**
     * Maps columns added by an AlterTable statement.
     * We have this simply to ensure that you cannot add the same column.
     *
     */
    class ColumnAdditionMap implements Iterable<ColumnAddition> {
        final HashMap<String, ColumnAddition> additions = new HashMap<String, ColumnAddition>(2);

        public boolean isEmpty() {
            return additions.isEmpty();
        }

        @Override
        public Iterator<ColumnAddition> iterator() {
            return additions.values().iterator();
        }

        public void put(ColumnAddition columnAddition) {
            if(additions.containsKey(columnAddition.columnName)) {
                throw new IllegalStateException("Existing addition of column '" + columnAddition.columnName + "'.");
            }
            additions.put(columnAddition.columnName, columnAddition);
        }

        public ColumnAddition remove(String columnName) {
            return additions.remove(columnName);
        }

        /**
         * @return # of columns to be added.
         */
        public int size() {
            return additions.size();
        }
    }

    /**
     * Defines an added column.
     */
    class ColumnAddition {
        final String columnName;
        final ColumnType columnType;
        final String fillValue;

        public ColumnAddition(String columnName, ColumnType columnType, String fillValue) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.fillValue = fillValue;
        }

        /**
         * May be null if no fill value was specified.
         * @return The SQL to fill the added column with the value.
         */
        public String getFillSql() {
            // The fill value is put inside single quotes, so it is written as a text literal in
            // every row.
            return fillValue == null ? null : "UPDATE " + tableName + " SET " + columnName + " = '" + fillValue + "'";
        }
    }

    /**
     * Maps columns modified by an AlterTable statement.
     * We have this simply to ensure that you cannot modify the same column twice.
     *
     */
    class ColumnModificationMap implements Iterable<ColumnModification> {
        final HashMap<String, ColumnModification> modifications = new HashMap<String, ColumnModification>(2);

        public ColumnModification get(String columnName) {
            return modifications.get(columnName);
        }

        public boolean isEmpty() {
            return modifications.isEmpty();
        }

        @Override
        public Iterator<ColumnModification> iterator() {
            return modifications.values().iterator();
        }

        public ColumnModification put(ColumnModification modification) {
            // Each column may have only one removal or rename per AlterTable.
            if(modifications.containsKey(modification.columnName)) {
                throw new IllegalStateException("Existing modification of column '" + modification.columnName + "'.");
            }
            return modifications.put(modification.columnName, modification);
        }

        public Set<String> getRenamedColumnNames() {
            Set<String> renames = new HashSet<String>();
            for(ColumnModification c : modifications.values()) {
                if(c instanceof ColumnRename) {
                    renames.add(c.columnName);
                }
            }
            return renames;
        }

        public Set<String> getRemovedColumnNames() {
            Set<String> removals = new HashSet<String>();
            for(ColumnModification c : modifications.values()) {
                if(c instanceof ColumnRemove) {
                    removals.add(c.columnName);
                }
            }
            return removals;
        }
    }

    abstract class ColumnModification {
        final String columnName;

        ColumnModification(String columnName) {
            this.columnName = columnName;
        }

        /**
         * For a rename this is the new name of the column to
         * insert into, for all other modifications this is the same as
         * getSelectColumnName()
         *
         * @return The name of the column to insert into.
         */
        public String getInsertColumnName() {
            return this.columnName;
        }

        /**
         * For a rename this is the original name of the column.
         * For all other modifications this is same as the original column name.
         *
         * @return The name of the column to select.
         */
        public String getSelectColumnName() {
            return this.columnName;
        }

        /**
         * Converts the modification to an SQL statement.
         * Ex:
         *  For a RENAME COLUMN, you would return "newColumnName existingColumnType"
         * @param existingColumnSchema The columns current schema
         * @return The new schema SQL
         */
        abstract String toSql(String existingColumnSchema);
    }

    /**
     * Transfer the column to the new table, as-is.
     */
    class ColumnTransfer extends ColumnModification {

        ColumnTransfer(String columnName) {
            super(columnName);
        }

        @Override
        String toSql(String existingColumnSchema) {
            return this.columnName + " " + existingColumnSchema;
        }
    }

    /**
     * Removes a column; it is left out of the new table.
     */
    class ColumnRemove extends ColumnModification {
        public ColumnRemove(String columnName) {
            super(columnName);
        }

        @Override
        String toSql(String existingColumnSchema) {
            // Never used in the output; removed columns are filtered out before toSql is called.
            return "";
        }
    }

    /**
     * Renames a column, using a rename we have access to both
     * the previous column name and the new column name in the
     * event that we need to reference them in the future.
     */
    class ColumnRename extends ColumnModification {
        final String newColumnName;

        ColumnRename(String columnName, String newColumnName) {
            super(columnName);
            this.newColumnName = newColumnName;
        }

        @Override
        public String getInsertColumnName() {
            return this.newColumnName;
        }

        @Override
        String toSql(String existingColumnSchema) {
            return this.newColumnName + " " + existingColumnSchema;
        }
    }
}
