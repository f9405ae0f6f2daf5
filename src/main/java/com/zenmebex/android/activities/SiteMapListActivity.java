package com.zenmebex.android.activities;

import android.app.Fragment;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.SiteMapProvider;
import com.zenmebex.android.fragments.BasicListFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * List screen for the site_maps feature, shown through SiteMapListFragment.
 */
public class SiteMapListActivity extends FeatureListActivity {
    public SiteMapListActivity() {
        super("site_maps");
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return SiteMapListFragment.class;
    }

    /**
     * Lists site maps by name; tapping one opens SiteMapActivity with the row id.
     */
    public static class SiteMapListFragment extends BasicListFragment {
        @Override
        public ColoredCursorAdapter createListAdapter() {
            String[] uiBindFrom = new String[]{"name"};
            int[] uiBindTo = new int[]{R.id.title};
            Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
            textColors.put(R.id.title, ColorMap.TextColor.PRIMARY);

            return new ColoredCursorAdapter(getGatheringDesign().getColors(), textColors, getActivity(), R.layout.basic_list_item, null, uiBindFrom, uiBindTo);
        }

        @Override
        public Intent getListItemClickIntent(long id) {
            Intent intent = new Intent(getActivity(), SiteMapActivity.class);
            intent.putExtra("site_map_id", id);
            return intent;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = new String[] {
                "_id",
                "name"
            };

            return new CursorLoader(getActivity(), SiteMapProvider.getContentUri(getGathering().getId()), projection, null, null, "name");
        }
    }
}
