/*
 * Labeled text field with a phone icon. A tap asks for confirmation through ConfirmationActivity,
 * passing the number under "phone_number" in a bundle along with the request code given at
 * construction.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.widget.ConfirmationActivity;

public class PhoneFieldDescriptor extends LabeledTextFieldDescriptor {
    /**
     * Passed unchanged to ConfirmationActivity.show on every tap.
     */
    private int activityRequestCode;
    public PhoneFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText, int activityRequestCode) {
        super(columnName, labelId, viewGroupID, isReducedText, R.drawable.icon_phone);
        this.activityRequestCode = activityRequestCode;
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, final String value) {
        super.bindView(context, design, view, value);
        view.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putString("phone_number", value);
                // The cast requires the Context given to addAndBindView to be a
                // com.zenmebex.android.Activity; any other Context throws ClassCastException on
                // tap. The title and button texts are literal strings built from the value.
                ConfirmationActivity.show((Activity) context, PhoneFieldDescriptor.this.activityRequestCode, "Calling " + value, "Call", arguments);
            }
        });
    }
}
