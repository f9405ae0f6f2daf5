/*
 * Stores a gathering's survey answers in event_survey_answers. On the collection URI, an update
 * targets a single row by the id carried in the values, not by the caller's selection.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

public class SurveyAnswerProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SurveyAnswerProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/event_survey_answers", 1);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/event_survey_answers");
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "event_survey_answers";
    }

    @Override
    int update(int match, Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // On the collection URI the selection and selectionArgs are ignored. The row is picked by
        // values' "id", which also stays among the written columns, and without it the update
        // throws.
        if (match == 1) {
            Long recordId = values.getAsLong("id");
            if (recordId == null) throw new UnsupportedOperationException("values must contain the record id (id) to do updates");

            return getDatabase(getGatheringId(uri)).update(getPrimaryTableName(), values, "id = ?", new String[] { String.valueOf(recordId) });
        }

        // Any other match code falls through to the base update.
        return super.update(match, uri, values, selection, selectionArgs);
    }

}
