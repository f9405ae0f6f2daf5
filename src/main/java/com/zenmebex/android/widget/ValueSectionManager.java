/*
 * Splits cursor rows into sections by comparing a column's string value with the value in the row
 * before. A change in value starts a new section.
 */
package com.zenmebex.android.widget;

import android.database.Cursor;

public class ValueSectionManager extends SectionManager {
  public ValueSectionManager(String sectionColumnName) {
    super();
    this.sectionColumnName = sectionColumnName;
  }

  protected String getSectionLabel(Cursor cursor) {
    return cursor.getString(groupNameColumnIndex);
  }

  protected int getSectionPosition(Cursor currentCursor) {
    String currentValue = getSectionLabel(currentCursor);
    // The cursor is stepped back to its own row afterwards, so callers see it unmoved.
    currentCursor.move(-1);
    String previousValue = getSectionLabel(currentCursor);
    currentCursor.move(1);

    // Two nulls continue a section, while a null next to a non-null value starts one; for example,
    // a previous "A" and a current "B" give SECTION_STARTS.
    if (!(currentValue == null && previousValue == null) && (currentValue == null || !currentValue.equals(previousValue))) {
      return SECTION_STARTS;
    } else {
      return SECTION_CONTINUES;
    }
  }
}
