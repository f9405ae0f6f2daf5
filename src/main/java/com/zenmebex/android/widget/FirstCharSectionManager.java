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
        // A null or empty name has no section label.
        return listItemName != null && !listItemName.isEmpty() ? listItemName.substring(0, 1).toUpperCase(Locale.getDefault()) : null;
    }

    @Override
    protected int getSectionPosition(Cursor cursor) {
        char currentLetter;
        String currentListItemName = cursor.getString(groupNameColumnIndex);
        // A null or empty name counts as ' ', so consecutive such names fall in one section.
        currentLetter = currentListItemName != null && !currentListItemName.isEmpty() ? currentListItemName.toLowerCase(Locale.getDefault()).charAt(0) : ' ';

        // Reads the previous row and then moves back, leaving the cursor where it was. This is
        // only valid when there is a previous row.
        cursor.move(-1);
        char previousLetter;
        String previousListItemName = cursor.getString(groupNameColumnIndex);
        previousLetter = previousListItemName != null && !previousListItemName.isEmpty() ? previousListItemName.toLowerCase(Locale.getDefault()).charAt(0) : ' ';

        cursor.move(1);
        // Returns SECTION_CONTINUES when this row continues the previous row's letter and SECTION_STARTS when it starts a new
        // section. Letters are compared in lower case, so "apple" and "Avocado" share a section.
        return currentLetter == previousLetter ? SECTION_CONTINUES : SECTION_STARTS;
    }

}
