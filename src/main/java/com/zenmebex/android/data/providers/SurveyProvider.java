/*
 * Exposes a gathering's surveys from the surveys table as a list URI and a single-survey URI. The
 * base class does all of the querying and writing.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class SurveyProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SurveyProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/surveys", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/surveys/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/surveys");
    }

    public static Uri getContentUri(long gatheringId, long surveyId) {
        // For gathering 3 and survey 9 this gives .../gatherings/3/surveys/9, which matches code
        // 2.
        return ContentUris.withAppendedId(getContentUri(gatheringId), surveyId);
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "surveys";
    }

}
