package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.configuration.Author;
import com.zenmebex.android.data.configuration.Comment;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.PostProvider;

import java.util.List;

/**
 * Maps the posts of the social wall. The newest comments of a post are cached in its row, in the
 * format CommentManager reads and updates when comments arrive live.
 */
public class PostMapping extends SimpleMapping {

    public PostMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return PostProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String text;
        String short_text;
        String created_at;
        Author author;
        Integer comment_count;
        List<Comment> recent_comments;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(9);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("text", text);
            contentValues.put("short_text", short_text);
            contentValues.put("created_at", created_at);
            putAuthor(contentValues, author);
            contentValues.put("comment_count", comment_count != null ? comment_count : 0);
            contentValues.put("recent_comments", buildRecentComments(recent_comments));

            return contentValues;
        }
    }

    /**
     * Author columns are written only when present, as in CommentMapping.
     */
    static void putAuthor(ContentValues contentValues, Author author) {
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
    }

    /**
     * Each comment is "id|author||text" and comments are joined by "|||", in the order received
     * (newest first). Returns null when there are no comments.
     */
    static String buildRecentComments(List<Comment> comments) {
        if (comments == null || comments.isEmpty()) {
            return null;
        }
        StringBuilder commentsString = new StringBuilder();
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            if (i > 0) {
                commentsString.append("|||");
            }
            commentsString.append(comment.getId()).append("|");
            if (comment.getAuthor() != null && comment.getAuthor().getName() != null) {
                commentsString.append(comment.getAuthor().getName()).append("||");
            }
            if (comment.getText() != null) {
                commentsString.append(comment.getText());
            }
        }
        return commentsString.toString();
    }
}
