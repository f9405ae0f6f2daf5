/*
 * Labeled text field with the LinkedIn icon whose whole row is clickable: a tap opens the value as
 * a URI with ACTION_VIEW if some activity can handle it, and otherwise shows a no-browser toast.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;

public class LinkedinFieldDescriptor extends LabeledTextFieldDescriptor {
    public LinkedinFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.icon_linkedin);
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        // The parent binds the label, icon and text first; the listener is set on the inflated
        // root, so a tap anywhere in the field fires it.
        super.bindView(context, design, view, value);
        view.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;
                // The value is parsed as the complete URI unchanged; no scheme or host is added
                // here.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                // Checking for a handler first keeps startActivity from throwing
                // ActivityNotFoundException when nothing can open the URI.
                if (browserIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(browserIntent);
                } else {
                    Toast.makeText(context, R.string.no_browser_app, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
