/*
 * A labelled text field with an email icon that, when its row is tapped, opens a mail app
 * addressed to the shown value. LabeledTextFieldDescriptor supplies the layout and label binding;
 * this class only adds the click handler.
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

public class EmailFieldDescriptor extends LabeledTextFieldDescriptor {
    public EmailFieldDescriptor(String column, int labelId, int viewId, boolean isReducedText) {
        super(column, labelId,viewId, isReducedText , R.drawable.icon_email);
    }

    protected void bindView(final Context context,GatheringDesign design, View view, final String value) {
        super.bindView(context, design, view, value);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;

                // The value becomes the recipient of a "mailto" URI; when no activity can handle
                // ACTION_SENDTO a toast is shown, because starting the intent would throw
                // ActivityNotFoundException.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                if (email.resolveActivity(packageManager) != null) {
                    context.startActivity(email);
                } else {
                    Toast.makeText(context, R.string.no_email_app, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
