/*
 * Converts a survey record into a survey row, and hands back its questions as associated records
 * for a separate question URI. getAssociatedRecords copies the survey's id into each question. A
 * question's toContentValues therefore writes a null survey_id unless that method has already run.
 * getContentUri picks the URI by record class: SurveyQuestion goes to the question provider and
 * any other class to the survey provider.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.SurveyProvider;
import com.zenmebex.android.data.providers.SurveyQuestionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyMapping implements IMapping {
    @Override
    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    @Override
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        // Declares SurveyQuestion as the only child record class; it matches the single key that
        // getAssociatedRecords puts in its map.
        return new Class[] { SurveyQuestion.class };
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        // Any class other than SurveyQuestion, including Record, is routed to the survey provider.
        if (SurveyMapping.SurveyQuestion.class == clazz) {
            return SurveyQuestionProvider.getContentUri(gathering.getId());
        } else {
            return SurveyProvider.getContentUri(gathering.getId());
        }
    }

    public static class Record implements IJsonRecord {
        Long id;
        String name;
        List<SurveyQuestion> survey_questions;
        Boolean general;
        Integer position;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // The survey_questions list is not written into the survey row; questions are stored
            // only through getAssociatedRecords.
            ContentValues values = new ContentValues(4);
            values.put("_id", id);
            values.put("name", name);
            values.put("general", general);
            values.put("position", position);
            return values;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Stamps the parent id onto each question so that its row carries the survey_id link.
            for (SurveyQuestion question : survey_questions) {
                question.surveyId = id;
            }

            HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> map =
                    new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            map.put(SurveyMapping.SurveyQuestion.class, survey_questions);
            return map;
        }
    }

    /**
     * Its id is inherited from EntityJsonRecord, and surveyId is filled only by
     * Record.getAssociatedRecords.
     */
    public static class SurveyQuestion extends EntityJsonRecord {
        String question_type;
        String question_data;
        String name;
        Long surveyId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues values = new ContentValues(3);
            values.put("_id", id);
            values.put("survey_id", surveyId);
            values.put("name", name);
            values.put("question_type", question_type);
            values.put("question_data", question_data);
            return values;
        }
    }
}
