/*
 * Lists tasks in tabs, one for each supported grouping of the tasks feature. queryTabs merges, in
 * the feature's group order, category rows from the CategoryProvider with one-row cursors for the
 * name, due date and pending groupings. Each tab is a PagedTaskListFragment whose arguments carry
 * the GroupConfiguration and, for a category tab, its category id. The fragment's prepareQuery
 * turns these into a selection, a sort order and section headers.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GroupConfiguration;
import com.zenmebex.android.data.configuration.TasksFeature;
import com.zenmebex.android.data.providers.CategoryProvider;
import com.zenmebex.android.fragments.AbstractTaskListFragment;
import com.zenmebex.android.fragments.SearchableTaskListFragment;
import com.zenmebex.android.widget.SectionManager;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends SearchableFilterableTabbedActivity<SearchableTaskListFragment> {

    public TaskListActivity() {
        super("tasks", "task", R.menu.tasks_menu, R.layout.tasks_view, true /*autoTracking*/);
    }

    @Override
    Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor cursor) {
        Bundle bundle = new Bundle(2);
        TasksFeature feature = getFeature(TasksFeature.class);
        // Attribute tabs use the group identifier as tab_identifier, so they are found directly
        // here.
        GroupConfiguration groupConfiguration = feature.getGroups().get(tabIdentifier);

        // Category tabs use the category _id as their identifier, which is not a group key, so the
        // configuration is looked up by the source column (index 2) and the category _id is taken
        // from column 0.
        if (groupConfiguration == null) {
            String groupSource = cursor.getString(2);
            groupConfiguration = feature.getGroups().get(groupSource);

            if (groupSource.equals("categories")) {
                bundle.putLong("category_id", cursor.getLong(0));
            }
        }
        bundle.putParcelable("group_configuration", groupConfiguration);

        return bundle;
    }

    @Override
    Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabLabel) {
        return PagedTaskListFragment.class;
    }

    boolean isSupportedGrouping(GroupConfiguration groupConfiguration) {
        String name = groupConfiguration.getName();
        String source = groupConfiguration.getSource();
        // For example, a group named "due_at" or one whose source is "categories" qualifies; any
        // other group gets no tab.
        return "name".equals(name) ||
                "due_at".equals(name) ||
                "pending".equals(name) ||
                "categories".equals(source);
    }

    @Override
    Cursor queryTabs() {
        TasksFeature feature = getFeature(TasksFeature.class);
        List<Cursor> cursors = new ArrayList<Cursor>(feature.getGroups().size());
        for (GroupConfiguration groupConfiguration : feature.getGroups()) {
            if (isSupportedGrouping(groupConfiguration)) {
                if (groupConfiguration.isCategories()) {
                    // Gives one tab per groupable category whose resource_types contains
                    // filterResourceType; for example, "task" gives the LIKE pattern "%task%".
                    Cursor categoriesCursor = this.getContentResolver().query(
                            CategoryProvider.getContentUri(getActiveGathering().getId()),
                            new String[]{
                                    "_id AS tab_identifier",
                                    "name AS tab_label",
                                    "'categories' AS source"
                            },
                            "resource_types LIKE ? AND groupable = 1",
                            new String[]{String.format("%%%s%%", filterResourceType)},
                            null);
                    cursors.add(categoriesCursor);
                } else {
                    // The column names match the aliases of the category query so MergeCursor can
                    // stack all rows under one column layout.
                    MatrixCursor attrsCursor = new MatrixCursor(new String[]{"tab_identifier", "tab_label", "source"});
                    attrsCursor.addRow(new Object[]{
                            groupConfiguration.getIdentifier(), groupConfiguration.getLabel(), groupConfiguration.getSource()
                    });
                    cursors.add(attrsCursor);
                }
            }
        }
        // MergeCursor keeps the order of its cursors, so tabs follow the feature's group order,
        // with all categories from one group together.
        return new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
    }

    public static class PagedTaskListFragment extends AbstractTaskListFragment {

        @Override
        protected void prepareQuery(Bundle loaderArgs, List<String> projection,
                                    List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            GroupConfiguration config = loaderArgs.getParcelable("group_configuration");
            assert config != null;
            if (config.isCategories()) {
                // Category tabs get sections headed by group_name and show only tasks whose term
                // lies in the tab's category.
                sectionManager = SectionManager.createSectionManager(config.getType(), "group_name");
                projection.add("group_terms.name AS group_name, group_terms.category_id AS group_category_id");
                selection.add("group_category_id = " + loaderArgs.getLong("category_id"));
                // Inserted at index 0 so the group order comes before any sort keys already in the
                // list.
                sortOrder.add(0, "group_terms.position, group_terms.name");
            } else {
                sectionManager = SectionManager.NULL;
                if ("due_at".equals(config.getName())) {
                    // Tasks without a due date sort last, and the rest sort by sort_due_at
                    // ascending.
                    sortOrder.add(0, "CASE WHEN due_at IS NULL THEN 1 ELSE 0 END, sort_due_at ASC");
                } else if ("pending".equals(config.getName())) {
                    // Keeps only tasks with no active completion, the same rule TaskActivity uses
                    // for its complete column.
                    selection.add("tasks._id NOT IN (SELECT completed_tasks.task_id FROM completed_tasks WHERE completed_tasks.removed_at IS NULL)");
                    sortOrder.add(0, "CASE WHEN due_at IS NULL THEN 1 ELSE 0 END, sort_due_at ASC");
                }
            }
        }
    }
}
