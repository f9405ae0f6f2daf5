/*
 * Section manager for unsectioned lists: it draws no headers and shows the row divider on every
 * row except the first.
 */
package com.zenmebex.android.widget;

import android.database.Cursor;
import android.view.View;

import com.zenmebex.android.R;

public class NullSectionManager extends SectionManager {

    NullSectionManager() {
    }

    @Override
    public void onLoadFinished(Cursor cursor) {
        // No-Op
    }

    @Override
    public void updateView(View view, Cursor cursor) {
        View dividerView = view.findViewById(R.id.section_divider);
        // The row at position 0 gets no divider, so the list does not open with a line.
        if (cursor.getPosition() == 0) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getSectionLabel(Cursor c) {
        return null;
    }

    @Override
    protected int getSectionPosition(Cursor c) {
        return SECTION_UNDEFINED;
    }
}
