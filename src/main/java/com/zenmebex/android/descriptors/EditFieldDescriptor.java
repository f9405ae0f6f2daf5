/*
 * Base for editable form fields: adds Bundle save and restore hooks and a value getter to
 * FieldDescriptor, and by default asks for empty fields to be added.
 */
package com.zenmebex.android.descriptors;

import android.os.Bundle;

abstract public class EditFieldDescriptor extends FieldDescriptor {

    public EditFieldDescriptor(String column, int layoutId, int viewId) {
        super(column, layoutId, viewId);
    }

    protected boolean shouldAddEmptyFields() {
        return true;
    }

    abstract public void onSaveInstanceState(Bundle outState);
    abstract public void onRestoreInstanceState(Bundle savedInstanceState);

    abstract public Object getFieldValue();
}
