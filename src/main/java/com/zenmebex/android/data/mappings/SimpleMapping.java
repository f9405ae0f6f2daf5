/*
 * Base for mappings that handle one record class. It stores the class given to the constructor and
 * returns it from getRecordClass. By default it reports no associated record classes; the meeting
 * and member mappings override this for their child rows.
 */
package com.zenmebex.android.data.mappings;

import com.zenmebex.android.data.IMapping;

public abstract class SimpleMapping implements IMapping {
    final Class<? extends IJsonRecord> recordClass;

    public SimpleMapping(Class<? extends IJsonRecord> recordClass) {
        this.recordClass = recordClass;
    }

    @Override
    public Class<? extends IJsonRecord> getRecordClass() {
        return recordClass;
    }

    @Override
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        // Returns an empty array, not null, when a mapping has no child record classes.
        return new Class[0];
    }
}
