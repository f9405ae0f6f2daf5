/*
 * A labelled text input whose label and hint come from string resource ids or from literal
 * strings, depending on the constructor. bindView resolves the ids, sets the label, fills in the
 * bound value and sets the hint. getFieldValue and state restore only touch the EditText once
 * bindView has run.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;

public class EditTextFieldDescriptor extends EditFieldDescriptor {
    EditText editTextField;
    protected int placeholderId;
    protected int labelId;
    protected String label;
    protected String placeholder;

    /**
     * A literal label gets an empty placeholder, while a label id gets placeholder id 0, which
     * bindView treats as no resource to resolve.
     */
    public EditTextFieldDescriptor (String column, String label, int viewId) {
        this(column, label, "", viewId);
    }

    public EditTextFieldDescriptor(String column, int labelId, int viewId) {
        this(column, labelId, 0, viewId);
    }

    public EditTextFieldDescriptor(String column, int labelId, int placeholderId, int viewId) {
        super(column, R.layout.edit_text_field_descriptor, viewId);
        this.placeholderId = placeholderId;
        this.labelId = labelId;
    }

    public EditTextFieldDescriptor(String column, String label, String placeholder, int viewId) {
        super(column, R.layout.edit_text_field_descriptor, viewId);
        this.label= label;
        this.placeholder= placeholder;
    }

    public EditTextFieldDescriptor(String column, int labelId, String placeholder, int viewId) {
        super(column, R.layout.edit_text_field_descriptor, viewId);
        this.labelId = labelId;
        this.placeholder= placeholder;
    }

    public void onSaveInstanceState(Bundle outState) {
        // This is a nullable field
        if (getFieldValue() != null)
            outState.putString("field_descriptor."+getColumnName(), getFieldValue());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (editTextField != null) {
            // Before bindView has run there is no EditText, so a saved value is ignored.
            String value = savedInstanceState.getString("field_descriptor." +getColumnName());
            if (value != null)
                editTextField.setText(value);
        }
    }

    protected void bindView(Context context, GatheringDesign design, View view, String value) {
        TextView labelTextView = (TextView)view.findViewById(R.id.label);
        // A positive resource id overrides any literal label or placeholder given to the
        // constructor; an id of 0 keeps the literal, which may be null.
        if (labelId > 0)
            label = context.getString(labelId);
        if (placeholderId > 0)
            placeholder = context.getString(placeholderId);
        labelTextView.setText(label);
        editTextField = (EditText)view.findViewById(R.id.value);
        editTextField.setText(value);
        editTextField.setHint(placeholder);
    }

    public String getFieldValue() {
        // Returns null before binding, which onSaveInstanceState uses to skip saving; after
        // binding a null Editable becomes "".
        if (editTextField != null) {
            if (editTextField.getText() != null)
                return editTextField.getText().toString();
            else {
                return "";

            }
        }
        return null;
    }
}
