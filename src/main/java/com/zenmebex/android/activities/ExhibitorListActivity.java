/*
 * Searchable, tabbed exhibitor list whose tabs come from the exhibitors feature's group
 * configurations. queryTabs merges one cursor per supported group: a categories group expands to
 * one tab per groupable category of the filter resource type, and any other group becomes a single
 * row. getTabFragmentArgs maps a tab row back to its GroupConfiguration and, for category tabs,
 * its category id. PagedExhibitorListFragment.prepareQuery turns that configuration into extra
 * projection, selection, sort order and a section manager.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ExhibitorsFeature;
import com.zenmebex.android.data.configuration.GroupConfiguration;
import com.zenmebex.android.data.providers.CategoryProvider;
import com.zenmebex.android.fragments.AbstractExhibitorListFragment;
import com.zenmebex.android.fragments.SearchableExhibitorListFragment;
import com.zenmebex.android.widget.SectionManager;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorListActivity extends SearchableFilterableTabbedActivity<SearchableExhibitorListFragment> {

    public ExhibitorListActivity() {
        super("exhibitors", "exhibitor", R.menu.exhibitors_menu, R.layout.exhibitors_view, true);
    }

    @Override
    Bundle getTabFragmentArgs(String identifier, String name, Cursor tabDefinition) {
        // Capacity two: the configuration and, for category tabs only, category_id.
        Bundle args = new Bundle(2);

        ExhibitorsFeature feature = getFeature(ExhibitorsFeature.class);
        // Non-category tabs use the group key as their identifier, so this lookup finds them.
        // Otherwise the group is found through the source column (index 2). For source
        // "categories" the category _id from index 0 is stored as well. The indexes follow
        // queryTabs' column order: tab_identifier, tab_label, source.
        GroupConfiguration configuration = feature.getGroups().get(identifier);
        if (configuration == null) {
            String source = tabDefinition.getString(2);
            configuration = feature.getGroups().get(source);
            if (source.equals("categories")) {
                args.putLong("category_id", tabDefinition.getLong(0));
            }
        }
        args.putParcelable("group_configuration", configuration);

        return args;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String identifier, String name) {
        return PagedExhibitorListFragment.class;
    }

    @Override
    Cursor queryTabs() {
        ExhibitorsFeature feature = getFeature(ExhibitorsFeature.class);
        // Sized for every group; unsupported groups are skipped and add no cursor.
        List<Cursor> cursors = new ArrayList<>(feature.getGroups().size());

        for (GroupConfiguration configuration : feature.getGroups()) {
            if (isSupportedGrouping(configuration)) {
                if (configuration.isCategories()) {
                    // Substring match on resource_types: a filterResourceType of "x" becomes the
                    // pattern "%x%".
                    cursors.add(getContentResolver().query(
                        CategoryProvider.getContentUri(getActiveGathering().getId()),
                        new String[]{
                            "_id AS tab_identifier",
                            "name AS tab_label",
                            "'categories' AS source"
                        },
                        "resource_types LIKE ? AND groupable = 1",
                        new String[]{String.format("%%%s%%", filterResourceType)},
                        null
                    ));
                } else {
                    // Uses the same three columns as the category query so the MergeCursor rows
                    // line up for getTabFragmentArgs.
                    MatrixCursor row = new MatrixCursor(new String[]{"tab_identifier", "tab_label", "source"});
                    row.addRow(new Object[]{
                            configuration.getIdentifier(),
                            configuration.getLabel(),
                            configuration.getSource()
                    });
                    cursors.add(row);
                }
            }
        }

        // Tabs appear in configuration order, and a categories group adds its categories in place.
        return new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
    }

    /**
     * A group is shown only when its name is name, sponsor_level or location, or its source is
     * favorites or categories; any other group produces no tab.
     */
    boolean isSupportedGrouping(GroupConfiguration configuration) {
        String name = configuration.getName();
        String source = configuration.getSource();
        return "name".equals(name) ||
                "sponsor_level".equals(name) ||
                "location".equals(name) ||
                "favorites".equals(source) ||
                "categories".equals(source);
    }

    public static class PagedExhibitorListFragment extends AbstractExhibitorListFragment {

        @Override
        protected void prepareQuery(Bundle args, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            // Set by getTabFragmentArgs for every tab.
            GroupConfiguration configuration = args.getParcelable("group_configuration");
            assert configuration != null;

            // Branches are tried in order and the first match wins. Each chooses the column the
            // section manager groups on and adds that column to the query when needed.
            if (configuration.isFavorites()) {
                sectionManager = SectionManager.createSectionManager(configuration.getType(), "name");
                // The subquery yields 1 when a non-removed exhibitor favorite exists for this row
                // and NULL otherwise, so "favorite = 1" keeps only favorites.
                projection.add(
                    "(SELECT 1 " +
                        "FROM favorite_resources fr " +
                        "WHERE fr.entity_id = exhibitors._id " +
                        "AND fr.kind = 'exhibitor' " +
                        "AND fr.removed_at IS NULL) " +
                        "AS favorite"
                );
                selection.add("favorite = 1");
            } else if (configuration.isAssociation("sponsor_level")) {
                sectionManager = SectionManager.createSectionManager(configuration.getType(), "sponsor_level_name");
                projection.add("sponsor_level_name");
                // A null level becomes 99999999, so levels 1, 2 and null sort as 1, 2, then the
                // unranked exhibitors.
                projection.add("CASE WHEN sponsor_level IS NULL THEN 99999999 ELSE sponsor_level END AS sponsor_level");
                // Inserted at index 0 so the level sorts ahead of any existing sort keys.
                sortOrder.add(0, "sponsor_level");
            } else if (configuration.isAssociation("location")) {
                sectionManager = SectionManager.createSectionManager(configuration.getType(), "location_name");
                projection.add("(SELECT name FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_name");
                // Exhibitors without a location get key 1 and sort after located ones, then by
                // location name.
                sortOrder.add(0, "CASE WHEN location_id IS NULL THEN 1 ELSE 0 END");
                sortOrder.add(1, "location_name ASC");
            } else if (configuration.isCategories()) {
                sectionManager = SectionManager.createSectionManager(configuration.getType(), "group_name");
                projection.add("group_terms.name AS group_name, group_terms.category_id AS group_category_id");
                // The tab's category id is appended into the selection text, e.g. 7 gives
                // "group_category_id = 7".
                selection.add("group_category_id = " + args.getLong("category_id"));
                sortOrder.add(0, "group_terms.position, group_terms.name");
            } else if (configuration.isAttribute()) {
                // Sections on the column named by the configuration, with no extra projection
                // added.
                sectionManager = SectionManager.createSectionManager(configuration.getType(), configuration.getName());
            } else {
                // No supported grouping matched, so SectionManager.NULL is used.
                sectionManager = SectionManager.NULL;
            }
        }

    }

}
