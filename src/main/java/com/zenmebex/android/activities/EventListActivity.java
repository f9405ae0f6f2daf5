/*
 * Searchable, tabbed event list with one tab per distinct day in the active gathering. queryTabs
 * supplies the tab rows, and each tab gets a PagedEventListFragment whose "dayCondition" argument
 * is that tab's day. The fragment's prepareQuery then limits its rows to events of that day that
 * have no container.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.fragments.AbstractEventListFragment;
import com.zenmebex.android.fragments.SearchableEventListFragment;

import java.util.List;

public class EventListActivity extends SearchableFilterableTabbedActivity<SearchableEventListFragment> {

    public EventListActivity() {
        super("events", "event", R.menu.events_menu, R.layout.events_view, true);
    }

    @Override
    Bundle getTabFragmentArgs(String identifier, String name, Cursor tabDefinition) {
        Bundle args = new Bundle();
        // identifier is the tab_identifier column, which queryTabs fills with the day value
        // itself.
        args.putString("dayCondition", identifier);
        return args;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String identifier, String name) {
        return PagedEventListFragment.class;
    }

    @Override
    Cursor queryTabs() {
        // DISTINCT gives one row per day, with the same value as both identifier and label,
        // ordered by sort_starts_at.
        return getContentResolver().query(
            EventProvider.getContentUri(getActiveGathering().getId()),
            new String[]{
                "DISTINCT day AS tab_identifier",
                "day AS tab_label"
            },
            null,
            null,
            "sort_starts_at ASC"
        );
    }

    public static final class PagedEventListFragment extends AbstractEventListFragment {

        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            // Both conditions are added to the shared selection list. For dayCondition "d1" this
            // adds "day = ?" with argument "d1", and only rows with a null container_id are kept.
            selection.add("container_id IS NULL");
            selection.add("day = ?");
            selectionArgs.add(args.getString("dayCondition"));
        }

    }

}
