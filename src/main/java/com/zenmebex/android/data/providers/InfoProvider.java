/*
 * Exposes the infos table of one gathering through a collection URI and a numeric item URI. The
 * helpers build those URIs. Querying, writing and notification are left entirely to the inherited
 * code, with only the matcher and table name supplied.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class InfoProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.InfoProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/infos", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/infos/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/infos");
    }

    /**
     * Appends the id to the collection URI, for example gathering 2 and id 9 gives
     * .../gatherings/2/infos/9, which is match code 2.
     */
    public static Uri getContentUri(long gatheringId, long id) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), id);
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "infos";
    }

}
