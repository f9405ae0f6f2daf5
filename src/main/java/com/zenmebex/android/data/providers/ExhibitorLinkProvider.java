/*
 * Exposes the exhibitors_links table of one gathering under gatherings/<id>/exhibitors_links, plus
 * an item route with a trailing numeric id. It adds no query logic or extra change notifications
 * beyond what it inherits.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

public class ExhibitorLinkProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.ExhibitorLinkProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors_links", 1);
        // Code 2 matches only when the last segment is numeric, for example
        // gatherings/3/exhibitors_links/15.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors_links/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/exhibitors_links");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "exhibitors_links";
    }

}
