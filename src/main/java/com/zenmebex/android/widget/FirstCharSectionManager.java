package com.zenmebex.android.widget;

import android.database.Cursor;

import java.util.Locale;

/**
 * Builds list sections from the first character of the name column.
 */
public class FirstCharSectionManager extends SectionManager {
    public FirstCharSectionManager(String sectionColumnName) {
        this.sectionColumnName = sectionColumnName;
    }

    @Override
    protected String getSectionLabel(Cursor cursor) {
        String listItemName = cursor.getString(groupNameColumnIndex);
        // Assumes non-empty names; an empty string would throw on substring(0, 1).
        return listItemName != null ? listItemName.substring(0, 1).toUpperCase(Locale.getDefault()) : null;
    }

    @Override
    protected int getSectionPosition(Cursor cursor) {
        char currentLetter;
        String currentListItemName = cursor.getString(groupNameColumnIndex);
        // A null name counts as ' ', so consecutive null names fall in one section.
        currentLetter = currentListItemName != null ? currentListItemName.toLowerCase(Locale.getDefault()).charAt(0) : ' ';

        // Reads the previous row and then moves back, leaving the cursor where it was. This is
        // only valid when there is a previous row.
        cursor.move(-1);
        char previousLetter;
        String previousListItemName = cursor.getString(groupNameColumnIndex);
        previousLetter = previousListItemName != null ? previousListItemName.toLowerCase(Locale.getDefault()).charAt(0) : ' ';

        cursor.move(1);
        // Returns 2 when this row continues the previous row's letter and 1 when it starts a new
        // section. Letters are compared in lower case, so "apple" and "Avocado" share a section.
        return currentLetter == previousLetter ? 2 : 1;
    }

}
