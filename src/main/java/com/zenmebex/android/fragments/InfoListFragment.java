/*
 * Supplies BasicListFragment with an adapter, a loader and a click intent. The loader queries only
 * _id and name from the gathering's info provider, in the provider's default order. The adapter
 * binds the name into each row and colors it with the design's primary text color, and a tap opens
 * InfoActivity with the row id as info_id.
 */
package com.zenmebex.android.fragments;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.InfoActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.InfoProvider;

import java.util.HashMap;
import java.util.Map;

public class InfoListFragment extends BasicListFragment {
    @Override
    public ColoredCursorAdapter createListAdapter() {
        String[] uiBindFrom = new String[]{"name"};
        int[] uiBindTo = new int[]{R.id.info_name};
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.info_name, ColorMap.TextColor.PRIMARY);

        return new ColoredCursorAdapter(getGatheringDesign().getColors(), textColors, getActivity(), R.layout.info_list_item, null, uiBindFrom, uiBindTo);
    }

    @Override
    public Intent getListItemClickIntent(long id) {
        Intent intent = new Intent(getActivity(), InfoActivity.class);
        intent.putExtra("info_id", id);
        return intent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // _id gives the adapter its row ids, which come back as the id passed to
        // getListItemClickIntent.
        String[] projection = new String[] {
            "_id",
            "name"
        };

        return new CursorLoader(getActivity(), InfoProvider.getContentUri(getGathering().getId()), projection, null, null, null);
    }
}
