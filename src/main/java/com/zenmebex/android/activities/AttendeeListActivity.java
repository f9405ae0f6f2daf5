/*
 * Builds the tabbed attendee list from the feature's group configurations. queryTabs emits one
 * merged row per tab, with the columns tab_identifier, tab_label and source: one row per groupable
 * category for category groups, or a single row per supported attribute group. getTabFragmentArgs
 * maps a tab back to its configuration and, for categories, its category id.
 * PagedAttendeeListFragment turns those args into projection, filter, sort and section rules.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AttendeesFeature;
import com.zenmebex.android.data.configuration.GroupConfiguration;
import com.zenmebex.android.data.providers.CategoryProvider;
import com.zenmebex.android.fragments.AbstractAttendeeListFragment;
import com.zenmebex.android.fragments.SearchableAttendeeListFragment;
import com.zenmebex.android.widget.SectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows attendees in tabs, one per supported grouping.
 */

public class AttendeeListActivity extends SearchableFilterableTabbedActivity<SearchableAttendeeListFragment> {
    public AttendeeListActivity() {
        super("attendees", "attendee", R.menu.attendees_menu, R.layout.attendees_view, true);
    }

    @Override
    Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor tabRow) {
        final Bundle args = new Bundle(2);
        final AttendeesFeature feature = getFeature(AttendeesFeature.class);
        GroupConfiguration groupConfiguration = feature.getGroups().get(tabIdentifier);

        // Category tabs use a category _id as their identifier, which matches no group, so the
        // configuration is looked up by the source column instead. For example, the row (5,
        // "Tracks", "categories") yields the categories configuration and a category_id of 5.
        if (groupConfiguration == null) {
            String tabSource = tabRow.getString(2);
            groupConfiguration = feature.getGroups().get(tabSource);
            if (tabSource.equals("categories")) {
                // Column 0 is tab_identifier, which is aliased from the category's _id.
                args.putLong("category_id", tabRow.getLong(0)); // _ID
            }
        }

        args.putParcelable("group_configuration", groupConfiguration);

        return args;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabLabel) {
        return PagedAttendeeListFragment.class;
    }

    @Override
    Cursor queryTabs() {
        AttendeesFeature feature = getFeature(AttendeesFeature.class);
        List<Cursor> cursor = new ArrayList<Cursor>(2);

        for (GroupConfiguration groupConfiguration : feature.getGroups()) {
            if (isSupportedGrouping(groupConfiguration)) {
                if (groupConfiguration.isCategories()) {
                    // Adds one tab for each groupable category whose resource_types contains
                    // filterResourceType; for example, a value of "attendee" becomes the LIKE
                    // pattern "%attendee%".
                    cursor.add(getContentResolver().query(
                        CategoryProvider.getContentUri(getActiveGathering().getId()),
                        new String[] {
                            "_id AS tab_identifier",
                            "name AS tab_label",
                            "'categories' AS source" },
                            "resource_types LIKE ? AND groupable = 1",
                            new String[] { String.format("%%%s%%", this.filterResourceType) },
                            null));
                } else {
                    // Attribute groups produce exactly one tab, whose source column carries the
                    // group's source.
                    MatrixCursor attrsCursor = new MatrixCursor(new String[] { "tab_identifier", "tab_label", "source" });
                    attrsCursor.addRow(new Object[] { groupConfiguration.getIdentifier(), groupConfiguration.getLabel(), groupConfiguration.getSource() });
                    cursor.add(attrsCursor);
                }
            }
        }

        // The tabs follow the order of the feature's groups, with each category block expanding in
        // place.
        return new MergeCursor(cursor.toArray(new Cursor[cursor.size()]));
    }

    boolean isSupportedGrouping(GroupConfiguration groupConfiguration) {
        String name = groupConfiguration.getName();
        String source = groupConfiguration.getSource();

        // Groupings other than these three are dropped by queryTabs and get no tab.
        return "organization".equals(name)
            || "last_name".equals(name)
            || "categories".equals(source);
    }

    public static class PagedAttendeeListFragment extends AbstractAttendeeListFragment {

        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> where, List<String> replacements, List<String> sortBy) {
            GroupConfiguration groupConfiguration = args.getParcelable("group_configuration");
            assert groupConfiguration != null;

            AttendeesFeature attendeesFeature = ((AttendeeListActivity) this.getActivity()).getFeature(AttendeesFeature.class);

            // Apply feature wide filtering
            if (!attendeesFeature.exhibitorAttendeesListable()) {
                where.add("exhibitor_id IS NULL");
            }

            if (groupConfiguration.isAttribute("organization")) {
                sectionManager = SectionManager.createSectionManager(groupConfiguration.getType(), "group_name");
                projection.add("organization AS group_name");
                // Inserted at index 0 so that it precedes any existing sort terms. Attendees with
                // no organization sort last, then by sort_organization and sort_name.
                sortBy.add(0, "CASE WHEN organization IS NULL THEN 1 ELSE 0 END, sort_organization ASC, sort_name ASC");
            } else if (groupConfiguration.isCategories()) {
                sectionManager = SectionManager.createSectionManager(groupConfiguration.getType(), "group_name");
                // Exposes the term name as group_name for the sections and the term's category as
                // group_category_id for the filter below.
                projection.add("group_terms.name AS group_name, group_terms.category_id AS group_category_id");
                where.add("group_category_id = " + args.getLong("category_id"));
                sortBy.add(0, "group_terms.position, group_terms.name");
            } else if (groupConfiguration.isAttribute()) {
                // Other attribute groups section directly on the attribute's own column and add no
                // projection or sort.
                sectionManager = SectionManager.createSectionManager(groupConfiguration.getType(), groupConfiguration.getName());
            } else {
                // Groupings matched by no branch get no section headers.
                sectionManager = SectionManager.NULL;
            }
        }
    }
}
