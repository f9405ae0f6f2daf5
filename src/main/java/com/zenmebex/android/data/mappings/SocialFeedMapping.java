package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Author;
import com.zenmebex.android.data.configuration.Comment;
import com.zenmebex.android.data.configuration.Gathering;

import java.util.List;

/**
 * Maps the posts and photos of one person into the content URI the caller supplies, which selects
 * the owner. The owner columns come from each item, as comments carry their resource.
 */
public class SocialFeedMapping extends SimpleMapping {
    private Uri contentUri;

    public SocialFeedMapping(Uri contentUri) {
        super(Record.class);
        this.contentUri = contentUri;
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return contentUri;
    }

    public static class Record extends EntityJsonRecord {
        /**
         * "post" or "photo"; id is the post or photo id.
         */
        String kind;
        String title;
        String text;
        String short_text;
        String original_image_url;
        String created_at;
        Author author;
        List<Comment> comments;
        Long owner_id;
        String owner_type;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(13);

            contentValues.put("entity_id", id);
            contentValues.put("kind", kind);
            contentValues.put("title", title);
            contentValues.put("text", text);
            contentValues.put("short_text", short_text);
            contentValues.put("original_image_url", original_image_url);
            contentValues.put("created_at", created_at);
            PostMapping.putAuthor(contentValues, author);
            contentValues.put("comments", PostMapping.buildRecentComments(comments));
            contentValues.put("owner_id", owner_id);
            contentValues.put("owner_type", owner_type);

            return contentValues;
        }
    }
}
