/*
 * Exposes the local_calendar_events table of one gathering as a collection URI and a numeric item
 * URI. All data access and notification are inherited, with only the matcher and table name
 * supplied.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

public class LocalCalendarEventProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.LocalCalendarEventProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/local_calendar_events", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/local_calendar_events/#", 2);
    }

    /**
     * Only the collection URI is built here. Appending a numeric id gives the item route, code 2.
     */
    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/local_calendar_events");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "local_calendar_events";
    }

}
