/*
 * Maps a message record to one row for the gathering's message provider. Most fields are copied as
 * they are. The sent time is not stored raw; it becomes display text in the time column, via a
 * GatheringDateFormatter built from the gathering and a format pattern from string resources.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MessageProvider;

public class MessageMapping extends SimpleMapping {
    public MessageMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return MessageProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        Integer author_id;
        String author_kind;
        String sender_name;
        String body;
        String subject;
        /**
         * Used only to build the time column; no raw sent_at column is written.
         */
        String sent_at;
        /**
         * Stored unchanged as text in read_at, with no formatting applied.
         */
        String read_at;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(gathering);
            final ContentValues values = new ContentValues(8);
            values.put("_id", id);
            values.put("author_id", author_id);
            values.put("author_kind", author_kind);
            values.put("sender_name", sender_name);
            values.put("body", body);
            values.put("subject", subject);
            values.put("time", buildTime(gatheringDateFormatter, resources));
            values.put("read_at", read_at);
            return values;
        }

        String buildTime(GatheringDateFormatter gatheringDateFormatter, Resources resources) {
            // The month_day_year_hour_minute pattern is read from resources on each call, so it
            // follows the app's current resource configuration.
            return gatheringDateFormatter.format(sent_at, resources.getString(R.string.month_day_year_hour_minute));
        }


    }

}
