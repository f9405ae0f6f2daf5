/*
 * Base for records that carry an id but no child records: getAssociatedRecords always returns
 * null.
 */
package com.zenmebex.android.data.mappings;

import java.util.List;
import java.util.Map;

abstract public class AssociativeJsonRecord implements IJsonRecord {

    Long id;

    public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
        return null;
    }

}
