/*
 * Maps a favorited exhibitor JSON record into the gathering's exhibitor favorites URI as entity_id
 * plus the fixed kind exhibitor, with no child records.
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

public class FavoritedExhibitorMapping extends SimpleMapping {

    public FavoritedExhibitorMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return FavoriteResourceProvider.getExhibitorsContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        Long exhibitor_id;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(3);

            contentValues.put(BaseColumns._ID, id);
            // The exhibitor id is stored under entity_id, not exhibitor_id; event favorites use
            // the same two columns and differ only in the kind value.
            contentValues.put("entity_id", exhibitor_id);
            contentValues.put("kind", "exhibitor");

            return contentValues;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Returns null, meaning no child records, which is the same result as the inherited
            // method.
            return null;
        }
    }
}
