/*
 * Shows poster-type events in tabs, one per day. queryTabs asks the EventProvider for the distinct
 * days that have "poster" events, ordered by start. Each tab's field goes into "dayCondition".
 * PagedPosterListFragment turns that into two conditions, event_type = poster and day = that
 * value, so each tab lists only that day's posters.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.fragments.AbstractEventListFragment;
import com.zenmebex.android.fragments.SearchablePosterListFragment;

import java.util.List;

public class PosterListActivity extends SearchableFilterableTabbedActivity<SearchablePosterListFragment> {
    public PosterListActivity() {
        super("posters", "event", R.menu.events_menu, R.layout.posters_view, true);
    }

    @Override
    Cursor queryTabs() {
        // Both aliases come from day, so a tab's identifier and its label are the same value.
        return getContentResolver().query(
                EventProvider.getContentUri(getActiveGathering().getId()),
                new String[]{"DISTINCT day AS tab_identifier", "day AS tab_label"},
                "event_type = ?", new String[]{"poster"},
                "sort_starts_at ASC"
        );
    }

    @Override
    Bundle getTabFragmentArgs(String field, String label, Cursor tabs) {
        Bundle args = new Bundle();

        // Stored under "dayCondition", the key prepareQuery reads back.
        args.putString("dayCondition", field);

        return args;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String field, String label) {
        return PagedPosterListFragment.class;
    }

    public static final class PagedPosterListFragment extends AbstractEventListFragment {
        @Override
        protected void prepareQuery(Bundle args, List<String> columns, List<String> conditions, List<String> selectionArgs, List<String> sortOrder) {
            // Each condition and its argument are appended in the same order, because every "?" is
            // bound by position.
            conditions.add("event_type = ?");
            selectionArgs.add("poster");
            conditions.add("day = ?");
            selectionArgs.add(args.getString("dayCondition"));
        }
    }
}
