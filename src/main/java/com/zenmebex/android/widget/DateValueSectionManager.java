/*
 * Gives list sections their labels from a date column: the date in the section column is read and
 * formatted with the gathering's date formatter using a fixed pattern. The column name goes to
 * ValueSectionManager, which this class extends.
 */
package com.zenmebex.android.widget;

import android.database.Cursor;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.GatheringDateFormatter;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.Log;

import java.text.ParseException;
import java.util.Date;

public class DateValueSectionManager extends ValueSectionManager{
    String format;
    Gathering gathering;

    /**
     * format is the pattern handed to GatheringDateFormatter.format for every label.
     */
    public DateValueSectionManager(String sectionColumnName, Gathering gathering, String format) {
        super(sectionColumnName);
        this.gathering = gathering;
        this.format = format;
    }

    /**
     * Reads the current cursor row. If the date cannot be parsed, the stack trace is logged and
     * the label is null.
     */
    @Override
    protected String getSectionLabel(Cursor cursor) {
        CursorHelper c = new CursorHelper(cursor);
        String sectionLabel = null;
        try {
            Date date = c.getDate(sectionColumnName);
            sectionLabel = new GatheringDateFormatter(gathering).format(date, format);
        } catch (ParseException e) {
            Log.printStackTrace(e);
        }
        return sectionLabel;
    }
}
