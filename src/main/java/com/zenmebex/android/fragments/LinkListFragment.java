package com.zenmebex.android.fragments;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.LinkProvider;
import com.zenmebex.android.widget.LinkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the gathering's links with their descriptions; tapping one opens it through LinkManager,
 * which resolves private links first.
 */
public class LinkListFragment extends BasicListFragment {
    LinkManager linkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkManager = new LinkManager(getActivity(), getGathering());
    }

    @Override
    public ColoredCursorAdapter createListAdapter() {
        String[] uiBindFrom = new String[]{"name", "description"};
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
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        linkManager.fetchLinkUrl(cursor.getString(cursor.getColumnIndex("url")));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
            "_id",
            "name",
            "description",
            "url"
        };

        return new CursorLoader(getActivity(), LinkProvider.getContentUri(getGathering().getId()), projection, null, null, null);
    }
}
