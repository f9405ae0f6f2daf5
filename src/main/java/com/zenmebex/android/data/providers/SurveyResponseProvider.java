/*
 * Stores a gathering's survey responses in event_survey_responses. Before each insert or bulk
 * insert it reads the existing (survey_id, event_id) pairs back through the content resolver. It
 * then drops any incoming value whose pair already exists, treating a missing or null event_id as
 * 0. On delete it first reads the matching responses and removes the answers with the same survey
 * and event through SurveyAnswerProvider. Only after that does it delete the responses themselves.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SurveyResponseProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SurveyResponseProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/event_survey_responses", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/event_survey_responses/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/event_survey_responses");
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() { return "event_survey_responses"; }

    @Override
    long insert(int match, Uri uri, ContentValues contentValues) {
        // A single value is wrapped into an array so it goes through the same duplicate filter as
        // a bulk insert.
        ContentValues[] insertables = excludeExistingResources(uri, new ContentValues[] { contentValues });
        if (insertables.length > 0) {
            return super.insert(match, uri, insertables[0]);
        } else {
            // When the pair already exists nothing is written and 0 is returned.
            return 0;
        }
    }

    @Override
    int bulkInsert(int match, Uri uri, ContentValues[] contentValues) {
        ContentValues[] insertables = excludeExistingResources(uri, contentValues);
        if (insertables.length > 0) {
            return super.bulkInsert(match, uri, insertables);
        } else {
            return 0;
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // The narrowed selection is used both for the lookup and for the final base delete, so
        // answers are removed only for the responses that are about to be deleted.
        selection = addDirtyAtCondition(selection);
        Cursor answeredQuestions = getContentResolver().query(
                uri,
                new String[] { "survey_id", "event_id" },
                selection,
                selectionArgs,
                null
        );

        while (answeredQuestions.moveToNext()) {
            String surveyId = answeredQuestions.getString(0);
            String eventId = answeredQuestions.getString(1);

            Uri answerContentUri = SurveyAnswerProvider.getContentUri(getGatheringId(uri));
            // In SQL "event_id = ?" never matches NULL, so a response with no event needs the IS
            // NULL form to reach its answers.
            if (eventId != null) {
                getContentResolver().delete(answerContentUri, "survey_id = ? AND event_id = ?", new String[]{ surveyId, eventId });
            } else {
                getContentResolver().delete(answerContentUri, "survey_id = ? AND event_id IS NULL", new String[]{ surveyId });
            }
        }
        // The cursor is closed before the responses are deleted.
        answeredQuestions.close();

        return super.delete(uri, selection, selectionArgs);
    }

    private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] contentValues) {
        ArrayList<ContentValues> resourceArray = new ArrayList<>();
        // Reads every existing response of the gathering with no selection, fetching only the two
        // key columns.
        Cursor existingCursor = getContentResolver().query(uri, new String[] { "survey_id", "event_id" }, null, null, null);
        while (existingCursor.moveToNext()) {
            long id = existingCursor.getLong(0);

            ContentValues entityResource;
            // Rows whose survey_id is not above 0 are left out of the comparison.
            if (id > 0) {
                entityResource = new ContentValues(2);
                entityResource.put("survey_id", id);

                if (existingCursor.getLong(1) > 0) {
                    entityResource.put("event_id", existingCursor.getLong(1));
                } else {
                    // A missing or non-positive event_id is stored as 0, so "no event" compares as
                    // 0 on both sides.
                    entityResource.put("event_id", 0);
                }
                resourceArray.add(entityResource);
            }
        }
        existingCursor.close();

        // The clone is shallow: its slots can be nulled without touching the caller's array, and
        // the kept entries are the same objects.
        ContentValues[] result = contentValues.clone();

        for (int i = 0; i < contentValues.length; i += 1) {
            for (ContentValues resource : resourceArray) {
                long surveyId = resource.getAsLong("survey_id");
                long eventId = resource.getAsLong("event_id");

                // For example, existing row (5, NULL) becomes (5, 0), and incoming {survey_id: 5}
                // gets checkEventId 0, so it matches and is dropped.
                long checkEventId = 0;
                if (contentValues[i].containsKey("event_id") && contentValues[i].get("event_id") != null) {
                    checkEventId = contentValues[i].getAsLong("event_id");
                }

                if (surveyId == contentValues[i].getAsLong("survey_id") && eventId == checkEventId) {
                    result[i] = null;
                }
            }
        }

        // Compacts the surviving values, keeping their input order. An empty result makes both
        // insert paths return 0.
        List<ContentValues> resultArray = new ArrayList<>();
        for (ContentValues cv : result) {
            if (cv != null) {
                resultArray.add(cv);
            }
        }
        result = resultArray.toArray(new ContentValues[resultArray.size()]);

        return result;
    }

}
