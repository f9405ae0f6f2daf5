/*
 * Binds a column holding an image URL to a WebImageProgressView inflated from the thumbnail
 * layout.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.widget.WebImageProgressView;

public class ThumbnailFieldDescriptor extends FieldDescriptor {
    public ThumbnailFieldDescriptor(String columnName, int viewGroupID) {
        super(columnName, R.layout.thumbnail_field_descriptor, viewGroupID);
    }

    /**
     * The cast requires the thumbnail layout's root to be a WebImageProgressView, because
     * createView returns the inflated root.
     */
    @Override
    protected void bindView(Context context, GatheringDesign design, View view, String value) {
        ((WebImageProgressView)view).setImageURL(value);
    }
}
