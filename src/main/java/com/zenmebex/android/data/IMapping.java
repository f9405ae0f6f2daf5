/*
 * Describes how a fetched resource maps to stored records: its main record class, any associated
 * record classes, and each class's content URI within a gathering.
 */
package com.zenmebex.android.data;

import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.IJsonRecord;

public interface IMapping {

    Class<? extends IJsonRecord> getRecordClass();
    Class<? extends IJsonRecord>[] getAssociatedRecordClasses();
    Uri getContentUri(@SuppressWarnings("rawtypes") Class<? extends IJsonRecord> recordClass, Gathering gathering);
}
