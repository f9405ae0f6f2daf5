/*
 * Holds one analytics account as Gson reads it from configuration JSON, with snake_case fields
 * matching the keys, plus its custom dimensions. The shouldSend methods turn an absent flag into
 * false.
 */
package com.zenmebex.android.data.configuration;

import java.util.List;

public class AnalyticsAccount {
    Boolean appviews;
    List<CustomDimension> custom_dimensions;
    Boolean exceptions;
    String id;
    Boolean pageviews;

    public List<CustomDimension> getCustomDimensions() {
        return custom_dimensions;
    }

    public static class CustomDimension {
        Integer index;
        String value;

        public Integer getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * A null flag, such as a key missing from the JSON, counts as false, so callers never unbox
     * null.
     */
    public Boolean shouldSendAppviews() { return appviews != null && appviews; }
    public Boolean shouldSendExceptions() { return exceptions != null && exceptions; }
    public Boolean shouldSendPageviews() { return pageviews != null && pageviews; }
}
