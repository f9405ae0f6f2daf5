/*
 * Lists a gathering's survey questions. On the per-event path it also attaches each question's
 * answer for that event. query sends that path to queryCollection and every other path to the base
 * query. prepareQuery first lets the base build its part and then adds the answer join and the
 * grouping for the per-event path. Columns.ANSWER only resolves on the per-event path, because
 * only there is the sa alias joined.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class SurveyQuestionProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SurveyQuestionProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match code for .../events/#/survey_questions, which is the only path that joins in answers.
     */
    static final int ANSWERS_COLLECTION = 10;

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/survey_questions", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/events/#/survey_questions", ANSWERS_COLLECTION);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/survey_questions");
    }

    public static Uri getEventSurveyAnswersUri(long gatheringId, long eventId) {
        // For gathering 2 and event 5 this gives .../gatherings/2/events/5/survey_questions, which
        // matches ANSWERS_COLLECTION.
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/events/" + eventId + "/survey_questions");
    }

    public interface Columns extends BaseColumns {

        /**
         * Qualified with the table because the joined answer table also has an _id; the alias
         * keeps the result column named _id.
         */
        String _ID = "survey_questions._id as _id";
        String NAME = "name";
        String QUESTION_DATA = "question_data";
        String QUESTION_TYPE = "question_type";
        // Answer for an event, joined in when querying an event's survey questions
        String ANSWER = "sa.answer";

    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "survey_questions";
    }

    @Override
    Cursor query(QueryExecution queryExecution) {
        return queryExecution.isUriMatch(ANSWERS_COLLECTION) ? queryCollection(queryExecution) : super.query(queryExecution);
    }

    @Override
    void prepareQuery(QueryExecution queryExecution) {
        super.prepareQuery(queryExecution);

        if (queryExecution.isUriMatch(ANSWERS_COLLECTION)) {
            // Segments are [gatherings, g, events, e, survey_questions], so index 3 is the event
            // id. The # in the pattern means only digits reach parseLong.
            long eventId = Long.parseLong(queryExecution.getUri().getPathSegments().get(3));
            // The LEFT JOIN keeps questions that have no answer yet. Answers with a null event_id
            // also match when the event has no answer of its own, and grouping by question id
            // gives one row for each question.
            queryExecution.appendLeftOuterJoin("event_survey_answers", "sa", "survey_questions._id = sa.survey_question_id AND (sa.event_id = " + eventId
                    + " OR (sa.event_id IS NULL AND NOT EXISTS (SELECT 1 FROM event_survey_answers ea WHERE ea.survey_question_id = survey_questions._id AND ea.event_id = " + eventId + ")))")
                    .setGroupBy("survey_questions._id");
        }
    }

}
