package com.zenmebex.android.descriptors;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Date field picked from a calendar dialog instead of typed. The value is kept in
 * DateFormats.getDateFormat(), e.g. "1980-05-17", and shown as a medium date in the device
 * locale. The label comes from a resource id when it is above zero, or else from the given string.
 */
public class DateFieldDescriptor extends EditFieldDescriptor {
    protected int labelId;
    protected String label;
    String dateValue;
    EditText dateView;

    public DateFieldDescriptor(String column, int labelId, int viewId) {
        super(column, R.layout.edit_text_field_descriptor, viewId);
        this.labelId = labelId;
    }

    public DateFieldDescriptor(String column, String label, int viewId) {
        super(column, R.layout.edit_text_field_descriptor, viewId);
        this.label = label;
    }

    public void onSaveInstanceState(Bundle outState) {
        // This is a nullable field
        if (getFieldValue() != null)
            outState.putString("field_descriptor."+getColumnName(), getFieldValue());
    }

    /**
     * Runs only after bindView; before then there is no view to show the saved date.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (dateView != null) {
            String value = savedInstanceState.getString("field_descriptor." + getColumnName());
            if (value != null)
                setDateValue(value);
        }
    }

    protected void bindView(final Context context, GatheringDesign design, View view, String value) {
        TextView labelTextView = (TextView)view.findViewById(R.id.label);
        if (labelId > 0)
            label = context.getString(labelId);
        labelTextView.setText(label);

        dateView = (EditText)view.findViewById(R.id.value);
        // The text is only ever set from the dialog, so the field takes no focus or typing.
        dateView.setFocusable(false);
        dateView.setKeyListener(null);
        setDateValue(value);

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current date of the field, or on today when it has none.
                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(dateValue)) {
                    try {
                        calendar.setTime(DateFormats.getDateFormat().parse(dateValue));
                    } catch (ParseException e) {
                        Log.printStackTrace(e);
                    }
                }

                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        picked.clear();
                        picked.set(year, month, dayOfMonth);
                        setDateValue(DateFormats.getDateFormat().format(picked.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * A value that does not parse is shown as it is.
     */
    void setDateValue(String value) {
        dateValue = value;
        String displayText = value;
        if (!TextUtils.isEmpty(value)) {
            try {
                displayText = DateFormats.getLocaleFormat().format(DateFormats.getDateFormat().parse(value));
            } catch (ParseException e) {
                Log.printStackTrace(e);
            }
        }
        dateView.setText(displayText);
    }

    /**
     * Null means the view is unbound; an empty string means it is bound but no date is set.
     */
    public String getFieldValue() {
        if (dateView != null)
            return dateValue != null ? dateValue : "";
        return null;
    }
}
