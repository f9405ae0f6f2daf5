/*
 * Shows a column's value as HTML in a WebView, with the design's fragment styles prepended to the
 * markup before WebViews.displayContent renders it.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.WebViews;

public class HTMLFieldDescriptor extends FieldDescriptor {

    public HTMLFieldDescriptor(String columnName, int viewGroupID) {
        super(columnName, R.layout.html_field_descriptor, viewGroupID);
    }

    protected void bindView(Context context, GatheringDesign design, View view, String value) {
        WebView valueView = (WebView) view.findViewById(R.id.value);
        WebSettings settings = valueView.getSettings();
        // Both the fixed-width and the normal default font sizes are set to 18, so every font
        // family in the fragment starts from the same base size.
        settings.setDefaultFixedFontSize(18);
        settings.setDefaultFontSize(18);
        WebViews.displayContent(valueView, design.prependFragmentStyles(value));
    }
}
