package com.zenmebex.android.descriptors;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;

public class TwitterFieldDescriptor extends LabeledTextFieldDescriptor {
    public TwitterFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.icon_twitter);
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        super.bindView(context, design, view, value);
        view.setOnClickListener( new View.OnClickListener() { public void onClick(View view) {
            try {
                // There is no resolveActivity check here: with no handler for the scheme,
                // startActivity throws and the catch turns that into the web fallback. Any
                // exception takes the same path.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + value)));
            } catch (Exception e) {
                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + value));
                if (browserIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(browserIntent);
                } else {
                    Toast.makeText(context, R.string.no_browser_app, Toast.LENGTH_LONG).show();
                }
            }
            }
        });
    }
}
