/*
 * Maps a badge definition, with its name, description and icon, to one row at the gathering's
 * badge URI.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.BadgeProvider;

public class BadgeMapping extends SimpleMapping {

    public BadgeMapping() {
        super(Record.class);
    }

    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return BadgeProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String name;
        String description;
        Image icon_image;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(3);
            cv.put("_id", id);
            cv.put("name", name);
            // The description is stored under badge_description, not description.
            cv.put("badge_description", description);
            // Only the icon URL is kept; with no icon, the image_url key is not put at all.
            if (icon_image != null) {
                cv.put("image_url", icon_image.getUrl());
            }
            return cv;
        }

    }

}
