/*
 * Collects the parts of one SQL query against an SQLCipher database and runs it, starting from a
 * content provider's projection, selection, arguments and sort order plus the integer code its URI
 * matched. Callers build the FROM text with appendFrom and the join helpers, then rewrite, alias
 * or qualify projection entries in place and add WHERE terms, grouping, distinct and limit.
 * Finally query or unionQuery joins the FROM pieces with spaces into the builder's tables and runs
 * it. Selection, arguments and sort order fall back to the caller's values unless overridden, and
 * isUriMatch lets query code branch on which URI matched.
 */
package com.zenmebex.android.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class QueryExecution {

    private final Uri uri;

    private final String[] sourceProjection;

    private final String sourceSelection;

    private final String[] sourceSelectionArgs;

    /**
     * Not final because unionQuery clears it so the first select carries no ORDER BY.
     */
    private String sourceSortOrder;

    /**
     * Overrides for the caller's selection, arguments and sort order; while one is null, its
     * getter returns the caller's value.
     */
    private String selection;

    private String[] selectionArgs;

    private String sortOrder;

    private String groupBy;

    private String having;

    /**
     * FROM pieces in order, first the table, then joins; each entry must already be valid SQL
     * text, since they are joined with single spaces and nothing else.
     */
    public List<String> fromClauses;

    private String limit;

    private int uriMatch;

    private SQLiteQueryBuilder queryBuilder;

    private List<String> projection;

    public QueryExecution(Uri uri, int uriMatch, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.uriMatch = uriMatch;
        this.sourceProjection = projection;
        this.sourceSelection = selection;
        this.sourceSelectionArgs = selectionArgs;
        this.sourceSortOrder = sortOrder;
        this.queryBuilder = new SQLiteQueryBuilder();
        // Arrays.asList gives a fixed-size view backed by the caller's array, so projections can
        // be replaced in place but never added or removed, and replacing one also changes
        // sourceProjection. A null projection asks for every column, as an empty one does.
        this.projection = Arrays.asList(sourceProjection != null ? sourceProjection : new String[0]);
    }

    public interface ProjectionMapper {
        String each(String projection, int index, QueryExecution queryExecution);
    }

    public Uri getUri() {
        return uri;
    }

    public String[] getProjection() {
        return projection.toArray(new String[projection.size()]);
    }

    public String getSelection() {
        return selection != null ? selection : sourceSelection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs != null ? selectionArgs : sourceSelectionArgs;
    }

    public String getSortOrder() {
        return sortOrder != null ? sortOrder : sourceSortOrder;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getHaving() {
        return having;
    }

    /**
     * Tells appendWhere whether an AND is needed before the next term.
     */
    private boolean hasWhere = false;

    /**
     * Each term is wrapped in parentheses and later terms are joined with AND, so
     * appendWhere("a=1") then appendWhere("b=2 OR c=3") gives "(a=1) AND (b=2 OR c=3)"; the
     * builder combines this with the selection.
     */
    public QueryExecution appendWhere(String inWhere) {
        if (hasWhere) {
            queryBuilder.appendWhere(" AND ");
        }
        queryBuilder.appendWhere("(" + inWhere + ")");
        hasWhere = true;
        return this;
    }

    /**
     * appendFrom or a join helper must have been called first, because fromClauses starts null and
     * is joined here into the table list.
     */
    public Cursor query(SQLiteDatabase database) {
        queryBuilder.setTables(TextUtils.join(" ", fromClauses));
        logQuery();
        return queryBuilder.query(database, getProjection(), getSelection(), getSelectionArgs(),
                getGroupBy(), getHaving(), getSortOrder(), getLimit());
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    /**
     * Each extra SQL string is added after this query's own select, and the caller's selection
     * arguments are repeated once per select, so every extra select must use the same placeholders
     * in the same order.
     */
    public Cursor unionQuery(SQLiteDatabase database, String... unionSql) {
        // Read before both sort fields are cleared; afterwards getSortOrder returns null for this
        // object.
        String unionSort = getSortOrder();
        // the sort order applies to the whole union, not the first select
        sourceSortOrder = null;
        sortOrder = null;
        queryBuilder.setTables(TextUtils.join(" ", fromClauses));
        List<String> queries = new ArrayList<String>(unionSql.length + 1);
        queries.add(buildQuery());
        queries.addAll(Arrays.asList(unionSql));
        String sql = queryBuilder.buildUnionQuery(queries.toArray(new String[queries.size()]),
                unionSort, null);
        logQuery(sql);
        // With two extra selects and args {"7"}, the bound array is {"7","7","7"}.
        ArrayList<String> selectionArgs = new ArrayList<String>();
        if (getSelectionArgs() != null) {
            for (int i = 0; i < queries.size(); i++) {
                Collections.addAll(selectionArgs, getSelectionArgs());
            }
        }
        return database.rawQuery(sql,
                selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    public void logQuery() {
    }

    public void logQuery(String sql) {
    }

    /**
     * Passes no limit, so a limit set with setLimit applies only in query, not to a select built
     * for a union.
     */
    public String buildQuery() {
        queryBuilder.setTables(TextUtils.join(" ", fromClauses));
        return queryBuilder.buildQuery(getProjection(), getSelection(), getSelectionArgs(),
                getGroupBy(), getHaving(), getSortOrder(), null);
    }

    public QueryExecution appendFrom(String sql) {
        if (fromClauses == null) {
            fromClauses = new ArrayList<String>();
        }
        fromClauses.add(sql);
        return this;
    }

    /**
     * appendFrom("posts", "p") adds "posts p".
     */
    public QueryExecution appendFrom(String tableName, String alias) {
        return appendFrom(tableName + " " + alias);
    }

    /**
     * An empty alias leaves the table under its own name in the ON clause.
     */
    public QueryExecution appendJoin(String tableName, String onClause) {
        return appendJoin(tableName, "", onClause);
    }

    public QueryExecution appendJoin(String tableName, String alias, String onClause) {
        return appendFrom("INNER JOIN " + tableName + " " + alias + " ON " + onClause);
    }

    /**
     * The subquery text is wrapped in parentheses and tableName becomes its alias: ("c", "SELECT
     * ...", "c.post_id = p._id") adds "LEFT OUTER JOIN (SELECT ...) c ON c.post_id = p._id".
     */
    public QueryExecution appendFromLeftOuterJoin(String tableName, String fromClause,
            String onClause) {
        return appendFrom("LEFT OUTER JOIN (" + fromClause + ") " + tableName + " ON "
                + onClause);
    }

    public QueryExecution appendLeftOuterJoin(String tableName, String onClause) {
        return appendLeftOuterJoin(tableName, "", onClause);
    }

    public QueryExecution appendLeftOuterJoin(String tableName, String alias, String onClause) {
        return appendFrom("LEFT OUTER JOIN " + tableName + " " + alias + " ON " + onClause);
    }

    /**
     * The list is backed by sourceProjection, so sourceProjection[i] is the current entry at i,
     * including earlier changes, and the mapper's return value replaces it.
     */
    public QueryExecution mapProjections(ProjectionMapper projectionMapper) {
        for (int i = 0; i < projection.size(); i++) {
            projection.set(i, projectionMapper.each(sourceProjection[i], i, this));
        }
        return this;
    }

    public QueryExecution setGroupBy(String sql) {
        groupBy = sql;
        return this;
    }

    public QueryExecution setHaving(String sql) {
        having = sql;
        return this;
    }

    public QueryExecution setDistinct(boolean distinct) {
        queryBuilder.setDistinct(distinct);
        return this;
    }

    public boolean isProjecting(String column) {
        return getProjectionIndex(column) >= 0;
    }

    /**
     * True when at least one column is projected; an empty argument list gives false.
     */
    public boolean isProjecting(String... columns) {
        boolean found = false;
        for (String column : columns) {
            if (isProjecting(column)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only the first exact match is changed: ("name", "p.title") turns "name" into "p.title AS
     * name", so the cursor column keeps the caller's name.
     */
    public QueryExecution aliasProjection(String column, String alias) {
        int projectionIndex = getProjectionIndex(column);
        if (projectionIndex >= 0) {
            setProjectionAtIndex(alias + " AS " + column, projectionIndex);
        }
        return this;
    }

    public QueryExecution setProjectionAtIndex(String sql, int index) {
        projection.set(index, sql);
        return this;
    }

    public int getProjectionIndex(String column) {
        return projection.indexOf(column);
    }

    /**
     * Only exact matches are changed, so an entry already qualified or aliased is skipped;
     * ("posts", "_id") turns "_id" into "posts._id".
     */
    public QueryExecution qualifyProjections(String tableName, String... columns) {
        List<String> columnList = Arrays.asList(columns);
        for (int index = 0; index < projection.size(); index++) {
            String column = projection.get(index);
            if (columnList.contains(column)) {
                projection.set(index, tableName + "." + column);
            }
        }
        return this;
    }

    public QueryExecution setSortOrder(String sql) {
        sortOrder = sql;
        return this;
    }

    public int getUriMatch() {
        return uriMatch;
    }

    /**
     * True when the matched URI code equals any given code; no codes gives false.
     */
    public boolean isUriMatch(int... matches) {
        boolean found = false;
        for (int match : matches) {
            if (uriMatch == match) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A plain substring test, so "id" also counts as selected when the selection mentions
     * "entity_id".
     */
    public boolean isSelecting(String column) {
        return getSelection().contains(column);
    }
}
