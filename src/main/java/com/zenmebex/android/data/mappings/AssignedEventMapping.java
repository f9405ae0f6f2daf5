/*
 * Maps an assigned-event entry, which carries only an event id, to a one-column row with no _id,
 * stored at the gathering's assigned-event URI.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.AssignedEventProvider;

import java.util.List;
import java.util.Map;

public class AssignedEventMapping extends SimpleMapping {

    public AssignedEventMapping() {
        super(Record.class);
    }

    /**
     * The record class is ignored because this mapping has a single record type and no children.
     */
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return AssignedEventProvider.getContentUri(gathering.getId());
    }

    public static class Record implements IJsonRecord {

        /**
         * Boxed, so when unset it stays null and event_id is written as null.
         */
        Integer event_id;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(1);
            cv.put("event_id", event_id);
            return cv;
        }

        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            return null;
        }

    }

}
