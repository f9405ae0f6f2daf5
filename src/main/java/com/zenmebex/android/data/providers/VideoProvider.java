/*
 * Exposes a gathering's videos as a list URI and a single-video URI, with all access handled by
 * the base class. Columns names the fields of the videos table.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class VideoProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.VideoProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/videos", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/videos/#", 2);
    }

    public interface Columns extends BaseColumns {

        String NAME = "name";
        String DESCRIPTION = "description";
        String SUBHEAD = "subhead";
        String UNIVERSAL_ENCODED_URL = "universal_encoded_url";
        String PLAYLIST_URL = "playlist_url";

    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/videos");
    }

    public static Uri getContentUri(long gatheringId, long speakerId) {
        // Appends the id after /videos, so (3, 40) gives .../gatherings/3/videos/40, which matches
        // code 2.
        return ContentUris.withAppendedId(getContentUri(gatheringId), speakerId);
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "videos";
    }

}
