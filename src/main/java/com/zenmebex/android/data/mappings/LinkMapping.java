/*
 * Maps a link JSON record into a row under the gathering's link URI, flattening its optional icon
 * image into a single URL column.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.LinkProvider;

public class LinkMapping extends SimpleMapping {

    public LinkMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return LinkProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String name;
        String url;
        Image icon_image;
        String description;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(6);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("name", name);
            contentValues.put("url", url);
            // Only the icon URL is kept, under image_url; with no icon the key is absent rather
            // than null, while description and the other fields are put even when null.
            if (icon_image != null) {
                contentValues.put("image_url", icon_image.getUrl());
            }
            contentValues.put("description", description);

            return contentValues;
        }
    }
}
