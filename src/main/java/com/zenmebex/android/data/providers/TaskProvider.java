/*
 * Serves a gathering's tasks. Several columns are computed from other tables: completion comes
 * from completed_tasks, and the pipe-joined term names come from tasks_terms, terms and
 * categories. prepareQuery adds joins to a term only when the caller projects TERM_GROUP_NAME, so
 * plain task queries stay on the tasks table.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class TaskProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.TaskProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/tasks", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/tasks/#", 2);
    }

    public interface Columns extends BaseColumns {

        /**
         * Qualified because the optional joins bring in other tables that also have an _id, and
         * the term subqueries below use it to refer to the outer task.
         */
        String _ID = "tasks._id";
        String NAME = "tasks.name";
        /**
         * Gives 1 when the task has a completed_tasks row whose removed_at is NULL; otherwise it
         * gives NULL.
         */
        String COMPLETE = "(SELECT 1 FROM completed_tasks ct WHERE ct.task_id = tasks._id AND ct.removed_at IS NULL) AS complete";
        String DESCRIPTION = "description";
        String DUE_AT = "due_at";
        String SORT_DUE_AT = "sort_due_at";
        String SORT_NAME = "sort_name";
        /**
         * Joins the names of terms from displayable categories with " | " in tasks_terms rowid
         * order. A task tagged A then B gives "A | B", and a task with no such terms gives NULL.
         */
        String CATEGORY_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM tasks_terms JOIN terms ON tasks_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.displayable = 1 AND tasks_terms.task_id = " + _ID + " ORDER BY tasks_terms.rowid)) AS category_terms";
        /**
         * Same as CATEGORY_TERMS but filtered on categories.listable, returned as
         * listable_category_terms.
         */
        String CATEGORY_LIST_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM tasks_terms JOIN terms ON tasks_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND tasks_terms.task_id = " + _ID + " ORDER BY tasks_terms.rowid)) AS listable_category_terms";
        /**
         * These aliases only resolve after prepareQuery has joined group_terms.
         */
        String TERM_GROUP_NAME = "group_terms.name AS group_name, group_terms.category_id AS group_category_id";

    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/tasks");
    }

    public static Uri getContentUri(long gatheringId, long taskId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), taskId);
    }

    @Override
    String getPrimaryTableName() {
        return "tasks";
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    void prepareQuery(QueryExecution queryExecution) {
        super.prepareQuery(queryExecution);

        if (queryExecution.isProjecting(Columns.TERM_GROUP_NAME)) {
            // Left joins keep tasks that have no terms, with a NULL group_name. Grouping by task
            // gives one row per task, so a task with several terms shows the name from just one of
            // them.
            queryExecution.appendLeftOuterJoin("tasks_terms", "et", "tasks._id = et.task_id")
                    .appendLeftOuterJoin("terms", "group_terms", "et.term_id = group_terms._id")
                    .setGroupBy("tasks._id");
        }
    }
}
