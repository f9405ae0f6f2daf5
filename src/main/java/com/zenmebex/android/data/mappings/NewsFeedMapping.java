/*
 * Maps a news feed record, made of a name and a URL, to one row for the gathering's news feed
 * provider, keyed by the record id.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.NewsFeedProvider;

public class NewsFeedMapping extends SimpleMapping {
    public NewsFeedMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        // The recordClass argument is not consulted; every record goes to the one news feed table
        // for this gathering.
        return NewsFeedProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String name;
        String url;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            final ContentValues values = new ContentValues(3);
            values.put("_id", id);
            values.put("name", name);
            // The record's url field is stored under the feed_url column, not url.
            values.put("feed_url", url);
            return values;
        }
    }

}
