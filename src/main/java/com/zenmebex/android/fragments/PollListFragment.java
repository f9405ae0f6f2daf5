package com.zenmebex.android.fragments;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.PollProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the gathering's polls by position; tapping one opens its link in another app, as event
 * polls do.
 */
public class PollListFragment extends BasicListFragment {
    @Override
    public ColoredCursorAdapter createListAdapter() {
        String[] uiBindFrom = new String[]{"name"};
        int[] uiBindTo = new int[]{R.id.title};
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.title, ColorMap.TextColor.PRIMARY);

        return new ColoredCursorAdapter(getGatheringDesign().getColors(), textColors, getActivity(), R.layout.basic_list_item, null, uiBindFrom, uiBindTo);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        String link = cursor.getString(cursor.getColumnIndex("link"));
        // A poll without a link has nothing to open.
        if (link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] {
            "_id",
            "name",
            "link"
        };

        return new CursorLoader(getActivity(), PollProvider.getContentUri(getGathering().getId()), projection, null, null, "position");
    }
}
