/*
 * Exposes the links table of one gathering through a collection URI and a numeric item URI. Query,
 * write and notification behavior all come from the inherited provider, with only the matcher and
 * table name supplied here.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

public class LinkProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.LinkProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/links", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/links/#", 2);
    }

    /**
     * Only the collection URI has a helper. Item URIs of the form .../links/<id> have to be built
     * by the caller.
     */
    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/links");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "links";
    }

}
