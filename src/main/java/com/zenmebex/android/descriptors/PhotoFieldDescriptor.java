/*
 * Binds a column holding an image URL to a WebImageView inflated from the profile photo layout.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.widget.WebImageView;

public class PhotoFieldDescriptor extends FieldDescriptor {
    public PhotoFieldDescriptor(String columnName, int viewGroupID) {
        super(columnName, R.layout.profile_field_photo, viewGroupID);
    }

    /**
     * The cast requires the layout's root view to be a WebImageView, because createView returns
     * the inflated root.
     */
    @Override
    protected void bindView(Context context, GatheringDesign design, View view, String value) {
        ((WebImageView)view).setImageURL(value);
    }
}
