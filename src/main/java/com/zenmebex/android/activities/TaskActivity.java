/*
 * Shows one task chosen by the "task_id" intent extra: its name, due date, displayable category
 * terms, HTML description, a completion toggle and a list of related links. onCreate binds the
 * views, tints the toggle with the design's action color, and starts two loaders with the intent
 * extras. The activity itself loads the task row, while TaskLinkListLoader loads that task's links
 * into the link list. onLoadFinished fills the views, hides each empty field and records taskName,
 * which the tracking and note titles then use. Tapping the toggle runs ToggleTaskComplete, and the
 * check image changes only when the task loader delivers a new row.
 */
package com.zenmebex.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ToggleTaskComplete;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.TaskLinkProvider;
import com.zenmebex.android.data.providers.TaskProvider;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.WebViews;
import com.zenmebex.android.widget.LinkManager;
import com.zenmebex.android.widget.StaticListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    long taskId;
    LinkManager linkManager;
    String taskName;

    StaticListView linkListView;
    TextView nameView, dueDateView, categoryTermsView;
    WebView descriptionView;
    ImageButton toggleButtonView;

    /**
     * Tinted once in onCreate and swapped with transparentDrawable in onLoadFinished to show
     * completion.
     */
    private Drawable checkDrawable;
    private Drawable transparentDrawable;

    public TaskActivity() {
        super("tasks", false /*autoTracking*/);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_view);
        nameView = (TextView) findViewById(R.id.task_name);
        dueDateView = (TextView) findViewById(R.id.task_due_date);
        categoryTermsView = (TextView) findViewById(R.id.task_terms);
        linkListView = (StaticListView) findViewById(R.id.link_list);
        descriptionView = WebViews.setupWebView(this, R.id.task_description);
        toggleButtonView = (ImageButton) findViewById(R.id.toggle_check);

        ColorMap colors = getCurrentDesign().getColors();
        Map<TextView, ColorMap.TextColor> map = new HashMap<TextView, ColorMap.TextColor>();
        map.put(nameView, ColorMap.TextColor.PRIMARY);
        map.put(dueDateView, ColorMap.TextColor.SECONDARY);
        map.put(categoryTermsView, ColorMap.TextColor.TERTIARY);
        UI.setTextColors(colors, map);
        UI.addInsetStyle(linkListView, colors);

        // SRC_ATOP tints only the drawn pixels of the check image and the toggle background with
        // the action color, keeping their shapes.
        PorterDuffColorFilter actionColorFilter = new PorterDuffColorFilter(colors.getColor("action"), PorterDuff.Mode.SRC_ATOP);
        transparentDrawable = getResources().getDrawable(R.drawable.transparent);
        checkDrawable = getResources().getDrawable(R.drawable.check_vector);
        if (checkDrawable != null)
            checkDrawable.setColorFilter(actionColorFilter);
        Drawable toggleBackgroundDrawable = toggleButtonView.getBackground();
        toggleBackgroundDrawable.setColorFilter(actionColorFilter);

        // Defaults to 0 when the extra is missing; both loaders and the tracking and note paths
        // use this id.
        taskId = getIntent().getLongExtra("task_id", 0L);
        linkManager = new LinkManager(this, getActiveGathering());

        // The list takes its adapter from this loader, which is also the callback for the second
        // loader started below.
        TaskLinkListLoader taskLinkListLoader = new TaskLinkListLoader(this, taskId);
        linkListView.setAdapter(taskLinkListLoader.getAdapter());
        linkListView.setOnItemClickListener(new StaticListView.OnListItemClickListener() {
            @Override
            public void onListItemClick(StaticListView listView, View view, int position, long id) {
                // The adapter's item is its cursor moved to the tapped row, so the url column is
                // read for that link.
                Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                String url = cursor.getString(cursor.getColumnIndex("url"));
                linkManager.fetchLinkUrl(url);
            }
        });

        toggleButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToggleTaskComplete(getGDApplication(), taskId).execute();
            }
        });

        // Both loaders get the same intent extras, and each takes its own id from generateLoaderId
        // so the second initLoader does not reuse the first loader.
        final Bundle loaderArgs = getIntent().getExtras();
        getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, this);
        getSupportLoaderManager().initLoader(generateLoaderId(), loaderArgs, taskLinkListLoader);
    }

    @Override
    String getTrackingScreen() {
        // For example, featureId "tasks" gives "tasks/show".
        return String.format("%s/show", featureId);
    }

    @Override
    String getTrackingTitle() {
        // Combines the feature label with the name read in onLoadFinished, which calls trackView
        // only after setting taskName.
        return String.format("%s - %s", getFeature().getLabel(), taskName);
    }

    @Override
    String getTrackingPath() {
        // For example, gathering 5 and task 42 give "/apps/783/gatherings/5/tasks/42".
        return String.format("/apps/%d/gatherings/%d/tasks/%d", 783, getActiveGathering().getId(), taskId);
    }

    @Override
    public String getNoteTitle() {
        return String.format("%s", taskName);
    }

    @Override
    public String getNotePath() {
        // For example, a feature id "tasks" and task 42 give "tasks/42".
        return String.format("%s/%d", getFeature().getId(), taskId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Besides name, due_at and description, there are two subqueries. category_terms joins the
        // task's terms from displayable categories with " | ", with the inner query ordered by
        // tasks_terms.rowid, and is NULL when there are none. complete is 1 when a completed_tasks
        // row for the task has no removed_at, and NULL otherwise.
        String[] projection = new String[]{
                "tasks.name", "due_at", "description",
                "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (" +
                        "SELECT terms.name AS term_name FROM tasks_terms " +
                        "JOIN terms ON tasks_terms.term_id = terms._id " +
                        "JOIN categories ON terms.category_id = categories._id " +
                        "WHERE categories.displayable = 1 " +
                        "AND tasks_terms.task_id = tasks._id " +
                        "ORDER BY tasks_terms.rowid)) AS category_terms",
                "(SELECT 1 FROM completed_tasks ct WHERE ct.task_id = tasks._id AND ct.removed_at IS NULL) AS complete"
        };
        // The URI is built from the active gathering id and taskId; no selection is passed, so the
        // row filter rests on the URI alone.
        return new CursorLoader(this, TaskProvider.getContentUri(getActiveGathering().getId(), taskId), projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves every view and taskName as they were.
        if (cursor.moveToFirst()) {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            taskName = cursorHelper.getString("name");
            int taskCompleted = cursorHelper.getInt("complete");
            String taskDueDate = cursorHelper.getString("due_at");
            String taskTerms = cursorHelper.getString("category_terms");
            String taskDescription = cursorHelper.getString("description");

            trackView();
            nameView.setText(taskName);
            // Any complete value above 0 marks the toggle selected, and the image follows that
            // state: the check when selected, transparent otherwise.
            toggleButtonView.setSelected(taskCompleted > 0);
            toggleButtonView.setImageDrawable(toggleButtonView.isSelected() ?
                    checkDrawable : transparentDrawable );
            // Each optional field is hidden with GONE when null or empty and shown again
            // otherwise, so a reload can switch it either way.
            if (TextUtils.isEmpty(taskDueDate)) {
                dueDateView.setVisibility(View.GONE);
            } else {
                dueDateView.setVisibility(View.VISIBLE);
                dueDateView.setText(taskDueDate);
            }
            if (TextUtils.isEmpty(taskTerms)) {
                categoryTermsView.setVisibility(View.GONE);
            } else {
                categoryTermsView.setVisibility(View.VISIBLE);
                categoryTermsView.setText(taskTerms);
            }
            if (TextUtils.isEmpty(taskDescription)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                // The description is rendered as HTML, with the design's fragment styles placed
                // before it.
                WebViews.displayContent(descriptionView, getGatheringDesign().prependFragmentStyles(taskDescription));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Loads the links of one task for linkListView; the activity's loader manager calls it back as
     * a second LoaderCallbacks.
     */
    private class TaskLinkListLoader extends SimpleCursorAdapterLoader {

        long taskId;

        public TaskLinkListLoader(Context context, long taskId) {
            // Links are queried from the active gathering's link URI, and prepareQuery narrows
            // them to this task.
            super(context, R.layout.related_link_list_item, TaskLinkProvider.getContentUri(getActiveGathering().getId()));
            this.taskId = taskId;
        }

        @Override
        protected SimpleCursorAdapter createAdapter(Context context, int layout) {
            String[] from = new String[]{"name"};
            int[] to = new int[]{R.id.link_name};
            // Binds the "name" column to R.id.link_name and decorates each row in bindView.
            return new StaticListView.SimpleCursorAdapter(context, layout, null, from, to, 0) {
                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    ColorMap colorMap = getGatheringDesign().getColors();
                    Map<Integer, ColorMap.TextColor> map = new HashMap<Integer, ColorMap.TextColor>();

                    TextView linkName = (TextView) view.findViewById(R.id.link_name);
                    Drawable cloudIcon = ApiCompatability.getDrawable(TaskActivity.this, R.drawable.icon_cloud, null);
                    // mutate gives this icon its own state, so tinting it does not recolor other
                    // drawables loaded from the same resource.
                    cloudIcon = cloudIcon.mutate();
                    cloudIcon.setBounds(0, 0, 50, 50);
                    UI.setIconColor(colorMap, cloudIcon, ColorMap.TextColor.ACTION);
                    linkName.setCompoundDrawablePadding(Math.round(getResources().getDimension(R.dimen.super_padding)));
                    linkName.setCompoundDrawablesWithIntrinsicBounds(cloudIcon, null, null, null);

                    map.put(R.id.link_name, ColorMap.TextColor.PRIMARY);
                    UI.setTextColors(getGatheringDesign().getColors(), view, map);

                    // Called last, after the icon and colors are set, to put the link name into
                    // R.id.link_name.
                    super.bindView(view, context, cursor);
                }
            };
        }

        @Override
        protected SimpleCursorAdapter.ViewBinder createViewBinder() {
            return null;
        }

        @Override
        protected void prepareQuery(Bundle loaderArgs, List<String> projection,
                                    List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
            // _id is included because cursor adapters need it; url is read on click and name is
            // shown.
            projection.addAll(Arrays.asList(new String[]{"_id", "name", "url"}));
            // The task id is bound as the argument for the "?" in the selection added next.
            selectionArgs.add(String.valueOf(taskId));
            selection.add("task_id = ?");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Hides the whole link list when the task has no links, then hands the cursor on to
            // the base class.
            linkListView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
            super.onLoadFinished(loader, cursor);
        }
    }
}
