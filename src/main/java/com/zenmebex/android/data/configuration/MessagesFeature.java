/*
 * Feature settings for messaging. It reads an optional attendee messaging flag, with null treated
 * as false, and builds a loader whose cursor counts the gathering's message rows under
 * unread_message_count.
 */
package com.zenmebex.android.data.configuration;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenmebex.android.data.providers.MessageProvider;

public class MessagesFeature extends BasicFeature {
    Boolean attendee_messaging;

    public Boolean isAttendeeMessaging() { return (attendee_messaging != null) ? attendee_messaging : false; }

    @Override
    public Loader<Cursor> createBadgeLoader(Context context, Gathering gathering) {
        // No selection is passed, so the count covers every row the provider returns for this
        // gathering's URI.
        return new CursorLoader(
            context,
            MessageProvider.getContentUri(gathering.getId()),
            new String[] { "COUNT(*) AS unread_message_count" },
            null,
            null,
            null
        );
    }
}
