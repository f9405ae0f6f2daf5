/*
 * Maps a poll record, made of a name, a link and a position, to one row for the gathering's poll
 * provider, keyed by the record id.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.PollProvider;

public class PollMapping extends SimpleMapping {
    public PollMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        // All records use the one poll URI for this gathering; recordClass is not consulted.
        return PollProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String name;
        String link;
        /**
         * A boxed Integer, so a null position is stored as null rather than 0.
         */
        Integer position;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            final ContentValues values = new ContentValues(4);
            values.put("_id", id);
            values.put("name", name);
            values.put("link", link);
            values.put("position", position);
            return values;
        }

    }

}
