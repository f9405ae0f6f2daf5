/*
 * Maps a completed-task JSON record to a three-column row under the gathering's completed-task
 * URI, with no child records.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.CompletedTaskProvider;

import java.util.List;
import java.util.Map;

public class CompletedTaskMapping extends SimpleMapping {

    public CompletedTaskMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // The URI depends on the gathering id, so rows from different gatherings go to separate
        // URIs.
        return CompletedTaskProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String completed_at;
        Long task_id;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(3);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("task_id", task_id);
            // completed_at is copied exactly as received, with no date formatting, unlike the
            // credit award and lead mappings.
            contentValues.put("completed_at", completed_at);

            return contentValues;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Returns null rather than an empty map to declare that there are no associated
            // records, the same result EntityJsonRecord already gives.
            return null;
        }
    }
}
