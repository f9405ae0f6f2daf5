/*
 * Labeled field with the links icon. A tap opens the value as a URI through ACTION_VIEW when some
 * activity can handle it, and otherwise shows a no-browser toast.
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

public class WebsiteFieldDescriptor extends LabeledTextFieldDescriptor {
    public WebsiteFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.icon_links);
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        // The parent binds the label, icon and text before the listener is set on the inflated
        // root, so the whole field is tappable.
        super.bindView(context, design, view, value);
        view.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;
                // The value is parsed whole as the URI with nothing added, so a value without a
                // scheme may find no handler and end in the toast.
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
