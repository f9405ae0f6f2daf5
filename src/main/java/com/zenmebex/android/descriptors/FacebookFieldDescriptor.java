package com.zenmebex.android.descriptors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;

/**
 * Labeled Facebook user name field; a tap opens the profile page for that name in whatever app
 * handles the web link.
 */
public class FacebookFieldDescriptor extends LabeledTextFieldDescriptor {
    public FacebookFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        // No Facebook icon among the drawables; the generic link icon marks the field as a link.
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.icon_links);
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        super.bindView(context, design, view, value);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;
                // The value is a bare user name, appended as the path of the profile URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + Uri.encode(value)));
                if (browserIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(browserIntent);
                } else {
                    Toast.makeText(context, R.string.no_browser_app, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
