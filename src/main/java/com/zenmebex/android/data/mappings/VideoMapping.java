/*
 * Converts one video record into a row for the gathering's video content URI, and stores its
 * thumbnail as a URL column. Videos carry no child records.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.VideoProvider;

import java.util.List;
import java.util.Map;

public class VideoMapping extends SimpleMapping {
    public VideoMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // Every row goes to the video URI for the gathering's id, whatever clazz is passed.
        return VideoProvider.getContentUri(gathering.getId());
    }

    public static class Record implements IJsonRecord {
        /**
         * The id is a primitive long, unlike the Long ids in the other records, so it holds 0
         * until set and never writes a null _id.
         */
        long id;
        String name;
        String subhead;
        String description;
        String playlist_url;
        String universal_encoded_url;
        Image thumbnail_image;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(6);
            values.put("_id", id);
            values.put("name", name);
            values.put("subhead", subhead);
            values.put("description", description);
            values.put("playlist_url", playlist_url);
            values.put("universal_encoded_url", universal_encoded_url);
            // With no thumbnail image, the thumbnail_url key is not put at all, so that column is
            // left unset in the row.
            if (thumbnail_image != null) {
                values.put("thumbnail_url", thumbnail_image.getUrl());
            }
            return values;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Returns null because a video has no associated records.
            return null;
        }
    }
}
