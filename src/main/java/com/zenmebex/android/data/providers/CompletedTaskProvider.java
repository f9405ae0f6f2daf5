/*
 * Records which tasks of a gathering are completed, one row per task_id in the completed_tasks
 * table. Inserts first read every stored task_id straight from the gathering's database and drop
 * incoming values whose task_id is already there, so a task is recorded at most once. Deletes pass
 * the selection through addDirtyAtCondition, and every change notification is also sent to the
 * task list URI of the same gathering so that views of tasks refresh.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CompletedTaskProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.CompletedTaskProvider";

    private static final int COMPLETED_TASK_LIST = 1;
    private static final int COMPLETED_TASK_ITEM = 2;

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Item URIs end in a numeric task id, matching the task_id item column reported below.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/completed_tasks", COMPLETED_TASK_LIST);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/completed_tasks/#", COMPLETED_TASK_ITEM);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/completed_tasks");
    }

    /**
     * Example: (5, 9) gives .../gatherings/5/completed_tasks/9.
     */
    public static Uri getContentUri(long gatheringId, long taskId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), taskId);
    }

    @Override UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override String getPrimaryTableName() {
        return "completed_tasks";
    }

    /**
     * Tells the base provider to key item URIs by task_id instead of its default id column.
     */
    @Override String getItemIdColumn() {
        return "task_id";
    }

    @Override
    long insert(int uriMatch, Uri uri, ContentValues contentValue) {
        ContentValues[] contentValues = excludeExistingResources(uri, new ContentValues[]{contentValue});
        // A single value that is already stored is skipped and reported as 0.
        return contentValues.length > 0 ? super.insert(uriMatch, uri, contentValues[0]) : 0;
    }

    @Override
    int bulkInsert(int uriMatch, Uri uri, ContentValues[] contentValues) {
        contentValues = excludeExistingResources(uri, contentValues);
        // Returns 0 without touching the database when every value is already stored.
        return contentValues.length > 0 ? super.bulkInsert(uriMatch, uri, contentValues) : 0;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, addDirtyAtCondition(selection), selectionArgs);
    }

    @Override void notifyChange(int uriMatch, Uri uri) {
        super.notifyChange(uriMatch, uri);
        // Task list observers for the gathering are told as well, since a task's completed state
        // is held in this table.
        getContentResolver().notifyChange(TaskProvider.getContentUri(getGatheringId(uri)), null);
    }

    // Drops the values whose task_id is already stored
    private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] contentValues) {
        ArrayList<ContentValues> resourceArray = new ArrayList<>();

        // Unlike the check-in filter, this reads the table directly with no selection, so every
        // stored row counts, including rows that carry a removed_at time.
        Cursor cursor = getDatabase(getGatheringId(uri)).query(getPrimaryTableName(), new String[] {
                "task_id"
        }, null, null, null, null, null);
        while (cursor.moveToNext()) {
            long taskId = cursor.getLong(0);

            // A NULL task_id reads as 0 and is ignored.
            if (taskId > 0) {
                ContentValues entityResource = new ContentValues(1);
                entityResource.put("task_id", taskId);
                resourceArray.add(resourceArray.size(), entityResource);
            }
        }
        cursor.close();

        ContentValues[] newContentValues = contentValues.clone();

        long currentTaskId;
        for (int values_index = 0; values_index < contentValues.length; values_index++) {
            for (ContentValues value : resourceArray) {
                currentTaskId = value.getAsLong("task_id");
                // Example: stored task_ids {3, 8} remove incoming values with task_id 3 or 8 and
                // keep task_id 4; the incoming task_id is unboxed, so it must be present.
                if (currentTaskId == contentValues[values_index].getAsLong("task_id")) {
                    newContentValues[values_index] = null;
                }
            }
        }

        List<ContentValues> list = new ArrayList<>();
        for (ContentValues value : newContentValues) {
            if (value != null) {
                list.add(value);
            }
        }

        return list.toArray(new ContentValues[list.size()]);
    }

    public interface Columns extends BaseColumns {
        /**
         * Qualified with the table name so the column stays unambiguous when a query joins another
         * table that has _id.
         */
        String _ID = "completed_tasks._id";
        String TASK_ID = "task_id";
        String COMPLETED_AT = "completed_at";
        String REMOVED_AT = "removed_at";
        String DIRTY_AT = "dirty_at";
    }

}
