/*
 * Exposes a gathering's tweets table through one list URI, using only the base class behaviour.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class TweetProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.TweetProvider";
    private final static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/tweets", 1);
    }

    public static Uri getContentUri(long gatheringId) {
        // For gathering 6 this gives .../gatherings/6/tweets, which matches code 1.
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/tweets");
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "tweets";
    }

}
