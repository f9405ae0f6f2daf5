/*
 * Converts a survey response into a response row, and passes its answers on as associated records
 * bound for a separate answer URI. getAssociatedRecords copies the response's survey_id and
 * event_id into every answer. An answer's toContentValues reads those copies, so it has to run
 * after that method to get the links. A response with no event stores an explicit NULL event_id,
 * both in its own row and in each answer row.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.SurveyAnswerProvider;
import com.zenmebex.android.data.providers.SurveyResponseProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyResponseMapping implements IMapping {
    @Override
    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    @Override
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        // SurveyAnswer is the only child class, matching the single key put by
        // getAssociatedRecords.
        return new Class[] { SurveyAnswer.class };
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // SurveyAnswer rows go to the answer provider; any other class goes to the response
        // provider.
        if (SurveyAnswer.class == clazz) {
            return SurveyAnswerProvider.getContentUri(gathering.getId());
        } else {
            return SurveyResponseProvider.getContentUri(gathering.getId());
        }
    }

    public static class Record extends EntityJsonRecord {
        Long survey_id;
        Long event_id;
        List<SurveyAnswer> survey_answers;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(3);
            values.put("_id", id);
            // A missing event is written as an explicit NULL, so every response row has an
            // event_id entry.
            if (event_id != null) {
                values.put("event_id", event_id);
            } else {
                values.putNull("event_id");
            }
            values.put("survey_id", survey_id);
            return values;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Each answer inherits the response's survey and event ids; a null event_id here
            // becomes NULL in the answer's row.
            for (SurveyAnswer answer : survey_answers) {
                answer.surveyId = survey_id;
                answer.eventId = event_id;
            }

            HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> map =
                    new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            map.put(SurveyResponseMapping.SurveyAnswer.class, survey_answers);
            return map;
        }
    }

    /**
     * surveyId and eventId are filled only by Record.getAssociatedRecords, not by this class.
     */
    public static class SurveyAnswer extends EntityJsonRecord {
        Long survey_question_id;
        String answer;
        Long surveyId;
        Long eventId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(4);
            values.put("survey_question_id", survey_question_id);
            values.put("survey_id", surveyId);
            // Mirrors the response row: a null eventId is stored as an explicit NULL rather than
            // being left out.
            if (eventId != null) {
                values.put("event_id", eventId);
            } else {
                values.putNull("event_id");
            }
            values.put("answer", answer);
            return values;
        }
    }
}
