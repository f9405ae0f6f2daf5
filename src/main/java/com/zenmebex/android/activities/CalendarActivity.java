/*
 * Calendar feature screen with two tabs, Upcoming and Previous, both showing
 * CalendarEventListFragment. queryTabs builds the tab rows in memory, and getTabFragmentArgs
 * passes each tab's identifier as the "kind" argument. The fragment's prepareQuery then compares
 * event start and end values with the current time, formatted by the gathering's date formatter,
 * to choose its rows and sort order. It also sections the list by the date of starts_at.
 */
package com.zenmebex.android.activities;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.mappings.GatheringDateFormatter;
import com.zenmebex.android.fragments.AbstractEventListFragment;
import com.zenmebex.android.fragments.SearchableEventListFragment;
import com.zenmebex.android.widget.DateValueSectionManager;

import java.util.Date;
import java.util.List;

public class CalendarActivity
        extends SearchableFilterableTabbedActivity<SearchableEventListFragment> {

    public CalendarActivity() {
        super(
                "calendar",
                "event",
                R.menu.events_menu,
                R.layout.events_view,
                true
        );
    }

    @Override
    String getTrackingScreen() {
        // For example, featureId "calendar" gives the tracking screen "calendar/show".
        return String.format("%s/show", featureId);
    }

    @Override
    Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor tab) {
        // Only the identifier is passed on; the label and tab cursor are ignored.
        Bundle tabArgs = new Bundle();
        tabArgs.putString("kind", tabIdentifier);
        return tabArgs;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabLabel) {
        // Every tab uses the same fragment class, so tabs differ only by their "kind" argument.
        return CalendarEventListFragment.class;
    }

    @Override
    Cursor queryTabs() {
        MatrixCursor tabs = new MatrixCursor(new String[] {
                            "tab_identifier", "tab_label" });
        // Rows are added in display order, so Upcoming comes before Previous.
        tabs.addRow(new Object[] { "upcoming", "Upcoming" });
        tabs.addRow(new Object[] { "previous", "Previous" });
        return tabs;
    }

    /**
     * A fragment representing a list of calendar events.
     */
    public static final class CalendarEventListFragment extends AbstractEventListFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Sections are keyed on the date part of starts_at and headed using the
            // weekday_month_day_year format string. That is why prepareQuery adds starts_at to the
            // projection.
            Resources resources = getActivity().getResources();
            // starts_at here is the column name. Sectioning is configured based on the date part
            // of the starts at column
            sectionManager = new DateValueSectionManager(
                    "starts_at",
                    getGathering(),
                    resources.getString(R.string.weekday_month_day_year)
            );
        }

        @Override
        protected void prepareQuery(
                Bundle fragmentArguments,
                List<String> projection,
                List<String> selectionClauses,
                List<String> selectionArgs,
                List<String> sortClauses
        ) {

            // Timestamps are compared as strings. This only orders correctly if the sort_ columns
            // use this same fixed-width "yyyy-MM-dd-HH:mm" layout, where lexical order matches
            // time order.
            String now = new GatheringDateFormatter(getGathering())
                    .format(new Date(), "yyyy-MM-dd-HH:mm");
            // "upcoming" selects events that have not yet ended, or that have no end and have not
            // yet started. Any other kind, including a missing one, falls through to "previous".
            // Each clause has two placeholders, so now is added twice.
            if ("upcoming".equals(fragmentArguments.get("kind"))) {
                selectionClauses.add(
                        "sort_ends_at > ? OR (sort_ends_at IS NULL AND sort_starts_at >= ?)"
                );
                selectionArgs.add(now);
                selectionArgs.add(now);
            } else {
                selectionClauses.add(
                        "sort_ends_at <= ? OR (sort_ends_at IS NULL AND sort_starts_at < ?)"
                );
                selectionArgs.add(now);
                selectionArgs.add(now);
                // Reverse the sort order for the "previous" tab to show the most recent first
                sortClauses.clear();
                sortClauses.add("sort_starts_at DESC, sort_ends_at ASC, name ASC");
            }

            // Adds starts_at to the projection so the section manager can read it.
            projection.add("starts_at");
        }
    }
}
