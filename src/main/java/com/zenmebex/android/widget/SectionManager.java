/*
 * Base for list section headers. After a cursor loads, updateView decides for each row whether it
 * starts a section, caches that decision by cursor position, and shows either a colored header
 * label or a plain divider. Subclasses supply the label text and the start-or-continue decision,
 * and createSectionManager picks a subclass from a type string. onLoadFinished must run for the
 * current cursor before updateView, because it sizes the cache and resolves the column index.
 */
package com.zenmebex.android.widget;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;

/**
 * Provides a section UI and method to align cursor entries with section
 * positions.
 */
public abstract class SectionManager {

    public static final NullSectionManager NULL = new NullSectionManager();

    protected static final int SECTION_CONTINUES = 2;

    protected static final int SECTION_STARTS = 1;

    static final int SECTION_UNDEFINED = 0;

    /**
     * Unknown or null types fall back to NULL, the same as "unsectioned"; calling equals on the
     * literal avoids a null dereference.
     */
    public static SectionManager createSectionManager(String type, String column) {
        if ("first_char".equals(type)) {
            return new FirstCharSectionManager(column);
        } else if ("value".equals(type)) {
            return new ValueSectionManager(column);
        } else if ("unsectioned".equals(type)) {
            return NULL;
        }
        return NULL;
    }

    public int sectionBackgroundColor = 0;

    String sectionColumnName = "group_name";

    protected int groupNameColumnIndex;

    /**
     * Per-position cache of section types; a fresh array is all SECTION_UNDEFINED (0), so each row
     * is computed on its first bind and read back afterwards.
     */
    int[] sectionStartingPositions;

    public void onLoadFinished(Cursor cursor) {
        sectionStartingPositions = new int[cursor.getCount()];
        groupNameColumnIndex = cursor.getColumnIndex(sectionColumnName);
    }

    public void updateView(View view, Cursor cursor) {
        Activity activity = (Activity) view.getContext();
        ColorMap colorMap = activity.getGatheringDesign().getColors();

        // Zero means the color has not been computed yet. It is derived once from the design's bg
        // color, offset by 0.1 in a direction chosen by that color's lightness, then given alpha
        // 190 of 255.
        if (sectionBackgroundColor == 0) {
            int bgColor = colorMap.getColor("bg");
            sectionBackgroundColor = UI.offsetColor(bgColor, 0.1f, UI.isLightColor(bgColor));
            sectionBackgroundColor = UI.setColorAlpha(sectionBackgroundColor, 190);
        }

        int position = cursor.getPosition();
        int sectionType = sectionStartingPositions[position];
        boolean sectionStart = false;
        switch (sectionType) {
        case SECTION_STARTS:
            sectionStart = true;
            break;
        case SECTION_CONTINUES:
            sectionStart = false;
            break;
        case SECTION_UNDEFINED:
            // Position 0 always opens a section without asking the subclass. Other rows store
            // whatever getSectionPosition returns; a row that stores SECTION_CONTINUES hides its
            // header on every later bind.
            if (position == 0) {
                sectionStartingPositions[position] = SECTION_STARTS;
            } else {
                sectionStartingPositions[position] = getSectionPosition(cursor);
            }
            if (sectionStartingPositions[position] == SECTION_STARTS) {
                sectionStart = true;
            } else {
                sectionStart = false;
            }
        }

        View divider = view.findViewById(R.id.section_divider);
        TextView lbl = (TextView) view.findViewById(R.id.section_header);
        String grpName = getSectionLabel(cursor);

        if (grpName == null) {
            grpName = "";
        }

        if (sectionStart) {
            divider.setVisibility(View.GONE);
            lbl.setBackgroundColor(sectionBackgroundColor);
            lbl.setTextColor(colorMap.getColor(ColorMap.TextColor.SECONDARY.colorName));
            lbl.setVisibility(View.VISIBLE);
            lbl.setText(grpName);
        } else {
            divider.setVisibility(View.VISIBLE);
            lbl.setVisibility(View.GONE);
        }
    }

    protected abstract String getSectionLabel(Cursor c);

    protected abstract int getSectionPosition(Cursor c);
}
