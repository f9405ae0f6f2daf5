/*
 * Maps a comment JSON record onto content-provider column values, with the target URI fixed at
 * construction rather than derived from the gathering. The mapping hands Record.class to its
 * superclass, and each parsed Record turns its fields into a single ContentValues row;
 * getAssociatedRecords returns null, so comments have no child records.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Author;
import com.zenmebex.android.data.configuration.Gathering;

import java.util.List;
import java.util.Map;

public class CommentMapping extends SimpleMapping {
    /**
     * The URI is supplied by the caller and returned by getContentUri for every record class and
     * gathering, so one mapping instance always writes to the same URI.
     */
    private Uri contentUri;

    public CommentMapping(Uri contentUri) {
        super(Record.class);
        this.contentUri = contentUri;
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return contentUri;
    }

    public static class Record implements IJsonRecord {
        Long id;
        String text;
        String short_text;
        String resource_type;
        Long resource_id;
        String created_at;
        Author author;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(9);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("text", text);
            contentValues.put("short_text", short_text);
            // The JSON field resource_type is stored under the column name kind, so the field and
            // column names differ here.
            contentValues.put("kind", resource_type);
            contentValues.put("resource_id", resource_id);
            contentValues.put("created_at", created_at);

            // Author columns are written only when the author and each of its parts are present,
            // so a missing part leaves its key out of the row, whereas the plain fields above are
            // put even when null.
            if (author != null) {
                if (author.getName() != null) {
                    contentValues.put("author_name", author.getName());
                }
                if (author.getLink() != null) {
                    contentValues.put("author_link", author.getLink());
                }
                if (author.getPhoto() != null) {
                    contentValues.put("author_photo_url", author.getPhoto().getUrl());
                }
            }

            return contentValues;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            return null;
        }
    }
}
