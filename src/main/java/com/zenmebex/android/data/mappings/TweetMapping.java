/*
 * Converts one tweet record into a row for the gathering's tweet content URI. Tweets have no child
 * records.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.TweetProvider;

import java.util.List;
import java.util.Map;

public class TweetMapping extends SimpleMapping {
    public TweetMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // The clazz argument is ignored, because Record is the only class this mapping handles.
        return TweetProvider.getContentUri(gathering.getId());
    }

    public static class Record implements IJsonRecord {
        String tweet_id;
        String profile_image_url;
        String author_name;
        String screen_name;
        String text_html;
        String time;

        /**
         * The row has no _id column; the tweet is identified by the tweet_id string.
         */
        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(6);
            values.put("tweet_id", tweet_id);
            values.put("profile_image_url", profile_image_url);
            values.put("author_name", author_name);
            values.put("screen_name", screen_name);
            // The HTML body is stored under the column named text.
            values.put("text", text_html);
            values.put("time", time);
            return values;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // A null map means the tweet has no associated records.
            return null;
        }
    }

}
