/*
 * Exposes the exhibitors_terms link table of one gathering through a single collection URI with no
 * item route. Each change notification is repeated for the same gathering's exhibitor list URI,
 * because exhibitor queries read exhibitors_terms in their category and group-term columns.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

public class ExhibitorTermProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.ExhibitorTermProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors_terms", 1);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/exhibitors_terms");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "exhibitors_terms";
    }

    @Override
    void notifyChange(int uriMatch, Uri uri) {
        super.notifyChange(uriMatch, uri);
        // Notifying the exhibitor collection URI makes exhibitor lists reload their term-derived
        // columns after links change.
        getContentResolver().notifyChange(ExhibitorProvider.getContentUri(getGatheringId(uri)), null);
    }

}
