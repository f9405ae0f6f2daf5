/*
 * Maps a badge award, which pairs a badge id with an attendee id under the award's own id, to one
 * row at the gathering's badge award URI.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.BadgeAwardProvider;

public class BadgeAwardMapping extends SimpleMapping {

    public BadgeAwardMapping() {
        super(Record.class);
    }

    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return BadgeAwardProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        /**
         * Both are boxed, so a missing id stays null and is written as null.
         */
        Long badge_id;
        Long attendee_id;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(3);
            cv.put("_id", id);
            cv.put("badge_id", badge_id);
            cv.put("attendee_id", attendee_id);
            return cv;
        }

    }

}
