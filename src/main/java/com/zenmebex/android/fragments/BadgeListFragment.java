package com.zenmebex.android.fragments;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.BadgeProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the badges that can be earned in the gathering, with their descriptions.
 */
public class BadgeListFragment extends BasicListFragment {
    @Override
    public ColoredCursorAdapter createListAdapter() {
        String[] uiBindFrom = new String[]{"name", "badge_description"};
        int[] uiBindTo = new int[]{R.id.title, R.id.subtitle};
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.title, ColorMap.TextColor.PRIMARY);
        textColors.put(R.id.subtitle, ColorMap.TextColor.SECONDARY);

        ColoredCursorAdapter cursorAdapter = new ColoredCursorAdapter(getGatheringDesign().getColors(), textColors, getActivity(), R.layout.basic_list_item, null, uiBindFrom, uiBindTo);
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Empty columns hide their view; the text itself is set by the default binding.
                view.setVisibility(!TextUtils.isEmpty(cursor.getString(columnIndex)) ? View.VISIBLE : View.GONE);
                return false;
            }
        });

        return cursorAdapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
            "_id",
            "name",
            "badge_description"
        };

        return new CursorLoader(getActivity(), BadgeProvider.getContentUri(getGathering().getId()), projection, null, null, "name");
    }
}
