/*
 * Each parsed record meets this contract: toContentValues builds one row, and getAssociatedRecords
 * returns child records keyed by their record class, which implementations here return as null
 * when there are none.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;

import com.zenmebex.android.data.configuration.Gathering;

import java.util.List;
import java.util.Map;

public interface IJsonRecord {
    ContentValues toContentValues(Resources resources, Gathering gathering);
    Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords();
}
