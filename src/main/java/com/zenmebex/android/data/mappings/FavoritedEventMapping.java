/*
 * Maps a favorited event JSON record into a row under the events favorites URI, tagged with a
 * fixed kind so that event and exhibitor favorites share one column layout.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.FavoriteResourceProvider;

import java.util.List;
import java.util.Map;

public class FavoritedEventMapping extends SimpleMapping {

    public FavoritedEventMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return FavoriteResourceProvider.getEventsContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        Long event_id;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(3);

            contentValues.put(BaseColumns._ID, id);
            // event_id becomes the generic entity_id column and kind is the literal event, which
            // is the same pair FavoritedExhibitorMapping fills with exhibitor_id and exhibitor.
            contentValues.put("entity_id", event_id);
            contentValues.put("kind", "event");

            return contentValues;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            return null;
        }
    }
}
