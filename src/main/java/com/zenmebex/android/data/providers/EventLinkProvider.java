/*
 * Exposes a gathering's events_links table through the shared AbstractProvider routing, using list
 * and numeric item URIs under gatherings/{id}/events_links and no behavior of its own beyond the
 * table name and matcher.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class EventLinkProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.EventLinkProvider";

    private static final int EVENT_LINKS_LIST = 1;
    private static final int EVENT_LINKS_ITEM = 2;

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/events_links", EVENT_LINKS_LIST);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/events_links/#", EVENT_LINKS_ITEM);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/events_links");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "events_links";
    }
}
