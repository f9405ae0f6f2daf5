package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Author;
import com.zenmebex.android.data.configuration.Comment;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.PhotoProvider;

import java.util.List;

/**
 * Maps the photo stream. Like posts, each photo row caches its newest comments.
 */
public class PhotoMapping extends SimpleMapping {

    public PhotoMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return PhotoProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String text;
        String title;
        String short_text;
        String original_image_url;
        String created_at;
        Author author;
        Integer comment_count;
        List<Comment> recent_comments;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(11);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("text", text);
            contentValues.put("title", title);
            contentValues.put("short_text", short_text);
            contentValues.put("original_image_url", original_image_url);
            contentValues.put("created_at", created_at);
            PostMapping.putAuthor(contentValues, author);
            contentValues.put("comment_count", comment_count != null ? comment_count : 0);
            contentValues.put("recent_comments", PostMapping.buildRecentComments(recent_comments));

            return contentValues;
        }
    }
}
