/*
 * Maps a check-in, with its kind, the checked-in resource's id and its time, to one row at the
 * gathering's check-in URI.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.CheckInProvider;

public class CheckInMapping extends SimpleMapping {

    public CheckInMapping() {
        super(Record.class);
    }

    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return CheckInProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String kind;
        /**
         * A primitive, so when never set it is 0 rather than null, and 0 is written to
         * resource_id.
         */
        long resource_id;
        /**
         * Kept as the raw string; no date parsing happens here.
         */
        String checked_in_at;


        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(4);
            cv.put("_id", id);
            cv.put("kind", kind);
            cv.put("resource_id", resource_id);
            cv.put("checked_in_at", checked_in_at);
            return cv;
        }
    }
}
