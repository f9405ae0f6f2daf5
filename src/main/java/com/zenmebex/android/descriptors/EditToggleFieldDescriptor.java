/*
 * An on/off field whose bound value is an integer string and whose reported value is a Boolean.
 * bindView sets the optional label and checks the control unless the value parses to zero or less.
 * It uses a Switch on API 14 and later and a ToggleButton before that, adding upper-cased on and
 * off texts only when both ids are set. State is saved and restored as a boolean Bundle entry
 * keyed by the column name.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;

public class EditToggleFieldDescriptor extends EditFieldDescriptor {
    CompoundButton toggleButtonView;
    protected int labelId;
    protected int onLabelId;
    protected int offLabelId;

    public EditToggleFieldDescriptor (String column, int labelId, int onLabelId, int offLabelId, int viewId) {
        super(column, R.layout.edit_toggle_field_descriptor, viewId);
        this.labelId = labelId;
        this.onLabelId = onLabelId;
        this.offLabelId = offLabelId;
    }

    public void onSaveInstanceState(Bundle outState) {
        // This is a nullable field
        if (getFieldValue() != null)
            outState.putBoolean("field_descriptor."+getColumnName(), getFieldValue());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // getBoolean returns false when the key is absent, so restoring without a saved entry
        // unchecks a bound control.
        Boolean value = savedInstanceState.getBoolean("field_descriptor."+getColumnName());
        if (toggleButtonView != null)
            toggleButtonView.setChecked(value);
    }

    protected void bindView(Context context, GatheringDesign design, View view, String value) {
        if (labelId > 0) {
            TextView labelTextView = (TextView)view.findViewById(R.id.label);
            String label = context.getString(labelId);
            labelTextView.setText(label);
        }

        // true is default value
        Integer checked = (value != null) ? Integer.parseInt(value) : 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 14+ we can use Switch
            toggleButtonView = (Switch)view.findViewById(R.id.toggle_value);
            toggleButtonView.setChecked(checked > 0);

            // Display labels if both on/off labels have been defined
            if (onLabelId > 0 & offLabelId > 0) {
                // Make Switch text uppercase
                ((Switch)toggleButtonView).setTextOn(context.getString(onLabelId).toUpperCase());
                ((Switch)toggleButtonView).setTextOff(context.getString(offLabelId).toUpperCase());
            }

        } else {
            // Older versions use ToggleButton
            toggleButtonView = (ToggleButton)view.findViewById(R.id.toggle_value);
            toggleButtonView.setChecked(checked > 0);

            // Display labels if both on/off labels have been defined
            if (onLabelId > 0 & offLabelId > 0) {
                // Make ToggleButton text uppercase
                ((ToggleButton)toggleButtonView).setTextOn(context.getString(onLabelId).toUpperCase());
                ((ToggleButton)toggleButtonView).setTextOff(context.getString(offLabelId).toUpperCase());
            }
        }
    }

    @Override
    public Boolean getFieldValue() {
        // Null before bindView, so onSaveInstanceState stores nothing until the view exists.
        return (toggleButtonView != null) ? toggleButtonView.isChecked() : null;
    }

    @Override
    protected boolean shouldAddEmptyFields() {
        return true;
    }
}
