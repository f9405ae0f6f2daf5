/*
 * Builds the tabbed member directory from the members feature's group configurations, the way
 * AttendeeListActivity does for attendees: one tab per groupable member category for category
 * groups, or one tab per supported attribute group. Search and the term filter (resource type
 * "member") go to the SearchableMemberListFragment in members_view.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GroupConfiguration;
import com.zenmebex.android.data.configuration.MembersFeature;
import com.zenmebex.android.data.providers.CategoryProvider;
import com.zenmebex.android.fragments.AbstractMemberListFragment;
import com.zenmebex.android.fragments.SearchableMemberListFragment;
import com.zenmebex.android.widget.SectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows members in tabs, one per supported grouping. The menu is the directory menu shared with
 * the attendee list (search and term filter).
 */
public class MemberListActivity extends SearchableFilterableTabbedActivity<SearchableMemberListFragment> {
    public MemberListActivity() {
        super("members", "member", R.menu.attendees_menu, R.layout.members_view, true);
    }

    @Override
    Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor tabRow) {
        final Bundle args = new Bundle(2);
        final MembersFeature feature = getFeature(MembersFeature.class);
        GroupConfiguration groupConfiguration = feature.getGroups().get(tabIdentifier);

        // Category tabs are identified by the category _id, which matches no group, so their
        // configuration is found by the source column.
        if (groupConfiguration == null) {
            String tabSource = tabRow.getString(2);
            groupConfiguration = feature.getGroups().get(tabSource);
            if (tabSource.equals("categories")) {
                args.putLong("category_id", tabRow.getLong(0)); // _ID
            }
        }

        args.putParcelable("group_configuration", groupConfiguration);

        return args;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabLabel) {
        return PagedMemberListFragment.class;
    }

    @Override
    Cursor queryTabs() {
        MembersFeature feature = getFeature(MembersFeature.class);
        List<Cursor> cursor = new ArrayList<Cursor>(2);

        for (GroupConfiguration groupConfiguration : feature.getGroups()) {
            if (isSupportedGrouping(groupConfiguration)) {
                if (groupConfiguration.isCategories()) {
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
                    MatrixCursor attrsCursor = new MatrixCursor(new String[] { "tab_identifier", "tab_label", "source" });
                    attrsCursor.addRow(new Object[] { groupConfiguration.getIdentifier(), groupConfiguration.getLabel(), groupConfiguration.getSource() });
                    cursor.add(attrsCursor);
                }
            }
        }

        return new MergeCursor(cursor.toArray(new Cursor[cursor.size()]));
    }

    boolean isSupportedGrouping(GroupConfiguration groupConfiguration) {
        String name = groupConfiguration.getName();
        String source = groupConfiguration.getSource();

        return "organization".equals(name)
            || "last_name".equals(name)
            || "categories".equals(source);
    }

    public static class PagedMemberListFragment extends AbstractMemberListFragment {

        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> where, List<String> replacements, List<String> sortBy) {
            GroupConfiguration groupConfiguration = args.getParcelable("group_configuration");

            if (groupConfiguration.isAttribute("organization")) {
                sectionManager = SectionManager.createSectionManager(groupConfiguration.getType(), "group_name");
                projection.add("organization AS group_name");
                // Members with no organization sort last.
                sortBy.add(0, "CASE WHEN organization IS NULL THEN 1 ELSE 0 END, sort_organization ASC, sort_name ASC");
            } else if (groupConfiguration.isCategories()) {
                sectionManager = SectionManager.createSectionManager(groupConfiguration.getType(), "group_name");
                projection.add("group_terms.name AS group_name, group_terms.category_id AS group_category_id");
                where.add("group_category_id = ?");
                replacements.add(String.valueOf(args.getLong("category_id")));
                sortBy.add(0, "group_terms.position, group_terms.name");
            } else if (groupConfiguration.isAttribute()) {
                sectionManager = SectionManager.createSectionManager(groupConfiguration.getType(), groupConfiguration.getName());
            } else {
                sectionManager = SectionManager.NULL;
            }
        }
    }
}
