/*
 * Maps a category and its terms. The category's flags and position go into a category row, while
 * its term list is returned through getAssociatedRecords and each Term becomes its own row.
 * getContentUri sends Term to the term URI and every other class to the category URI for the
 * gathering.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.CategoryProvider;
import com.zenmebex.android.data.providers.TermProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryMapping implements IMapping {

    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        return new Class[] { Term.class };
    }

    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        Uri uri;
        if (Term.class == recordClass) {
            uri = TermProvider.getContentUri(gathering.getId());
        } else {
            uri = CategoryProvider.getContentUri(gathering.getId());
        }
        return uri;
    }

    public static class Record implements IJsonRecord {

        /**
         * Declared here because Record implements IJsonRecord directly instead of extending
         * EntityJsonRecord.
         */
        Long id;
        String name;
        String resource_types;
        Boolean displayable;
        Boolean filterable;
        Boolean groupable;
        Boolean listable;
        Integer position;
        List<Term> terms;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(8);
            cv.put("_id", id);
            cv.put("name", name);
            cv.put("resource_types", resource_types);
            cv.put("displayable", displayable);
            cv.put("filterable", filterable);
            cv.put("groupable", groupable);
            cv.put("listable", listable);
            cv.put("position", position);
            return cv;
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> terms_map = new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            // The list is passed on as it is, so a missing terms list gives a null value under
            // Term.class. This method fills in no category_id, so each Term keeps whatever
            // category_id it already holds.
            terms_map.put(Term.class, terms);
            return terms_map;
        }

    }

    public static class Term extends EntityJsonRecord {

        Long category_id;
        Integer position;
        String name;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues cv = new ContentValues(4);
            cv.put("_id", id);
            cv.put("category_id", category_id);
            cv.put("position", position);
            cv.put("name", name);
            return cv;
        }

    }

}
