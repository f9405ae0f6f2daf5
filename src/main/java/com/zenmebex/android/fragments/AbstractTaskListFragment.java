/*
 * Builds the task list for the current gathering, with a completion toggle on every row. onCreate
 * first prepares an action-color filter and two drawables that all rows share. It then makes a
 * SimpleCursorAdapterLoader that binds name, due date, listable terms and completion state. A text
 * column is shown only when it is non-empty, and the completion column drives an ImageButton whose
 * click runs ToggleTaskComplete for that task. Query building ends in the abstract prepareQuery
 * for subclasses, loading starts in onActivityCreated, and a row tap opens TaskActivity.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.TaskActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.ToggleTaskComplete;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.TaskProvider;
import com.zenmebex.android.widget.SectionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTaskListFragment extends SupportListFragment {
    /**
     * Color roles for the three text views; toggle_check has no entry since the binder sets its
     * look itself.
     */
    public static final Map<Integer, ColorMap.TextColor> TASK_LIST_TEXT_COLORS = new HashMap<Integer, ColorMap.TextColor>();
    static {
        TASK_LIST_TEXT_COLORS.put(R.id.task_name, ColorMap.TextColor.PRIMARY);
        TASK_LIST_TEXT_COLORS.put(R.id.task_due_date, ColorMap.TextColor.SECONDARY);
        TASK_LIST_TEXT_COLORS.put(R.id.task_terms, ColorMap.TextColor.TERTIARY);
    }

    protected SectionManager sectionManager = SectionManager.NULL;
    protected SimpleCursorAdapterLoader listLoader;
    protected int loaderId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These locals are computed once per fragment and captured by the anonymous adapter and
        // binder classes, so every row shares the same filter and drawable instances.
        final ColorMap colors = getGatheringDesign().getColors();
        // SRC_ATOP paints the action color over the drawable's own pixels while keeping its
        // transparency, which tints the icon or background to that color.
        final PorterDuffColorFilter actionColorFilter = new PorterDuffColorFilter(colors.getColor("action"), PorterDuff.Mode.SRC_ATOP);
        final Drawable transparentDrawable = getResources().getDrawable(R.drawable.transparent);
        Drawable checkDrawable = getResources().getDrawable(R.drawable.check_vector);
        // The filter is applied only when the drawable resolved; otherwise checkedDrawable is null
        // and a completed row shows no image.
        if (checkDrawable != null) { checkDrawable.setColorFilter(actionColorFilter); }
        // Copied into a final local so the anonymous classes below can capture it.
        final Drawable checkedDrawable = checkDrawable;

        listLoader = new SimpleCursorAdapterLoader(getActivity(), R.layout.task_list_item, TaskProvider.getContentUri(getGathering().getId())) {
            @Override protected SimpleCursorAdapter createAdapter(Context context, int resourceId) {
                // Names pair by position with the view ids below, so "complete" is routed to
                // toggle_check.
                String[] uiBindFrom = new String[] {
                    "name",
                    "due_at",
                    "listable_category_terms",
                    "complete"
                };
                return new ColoredCursorAdapter(
                    colors,
                    TASK_LIST_TEXT_COLORS,
                    context, resourceId, null,
                    uiBindFrom,
                    new int[] {
                        R.id.task_name,
                        R.id.task_due_date,
                        R.id.task_terms,
                        R.id.toggle_check
                    }
                ) {
                @Override public void bindView(View view, Context context, Cursor cursor) {
                        super.bindView(view, context, cursor);
                        sectionManager.updateView(view, cursor);
                    }
                };
            }

            @Override protected SimpleCursorAdapter.ViewBinder createViewBinder() {
                return new SimpleCursorAdapter.ViewBinder() {
                    @Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        if(view.getId() == R.id.toggle_check){
                            // The task id is read from this same cursor row and captured by the
                            // click listener set below.
                            final long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
                            ImageButton toggleButtonView = (ImageButton) view;

                            // The complete column is 1 when an unremoved completed_tasks row
                            // exists and NULL otherwise; any value above 0 counts as complete.
                            boolean complete = cursor.getInt(columnIndex) > 0;
                            Drawable backgroundDrawable = toggleButtonView.getBackground();
                            // The button background is tinted with the shared action filter on
                            // every bind.
                            backgroundDrawable.setColorFilter(actionColorFilter);
                            toggleButtonView.setSelected(complete);
                            // Selected rows get the tinted check and others the transparent
                            // drawable, so the button keeps its size either way.
                            toggleButtonView.setImageDrawable((toggleButtonView.isSelected()) ? checkedDrawable : transparentDrawable);
                                // A new listener is set on every bind because a recycled button
                                // may now show a different task.
                                toggleButtonView.setOnClickListener(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        // Runs the toggle for the captured task id; the button's
                                        // look is not changed here and only updates when a later
                                        // bind reads a new complete value.
                                        new ToggleTaskComplete(getGDApplication(), taskId).execute();
                                    }
                                });
                        }else {
                            String value = cursor.getString(columnIndex);
                            // TextUtils.isEmpty hides the view for both NULL and an empty string,
                            // while the exhibitor list hides only on NULL.
                            if (!TextUtils.isEmpty(cursor.getString(columnIndex))) {
                                view.setVisibility(View.VISIBLE);
                                ((TextView) view).setText(value);
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        }
                        // true for every column, so SimpleCursorAdapter's default binding is never
                        // used.
                        return true;
                    }
                };
            }

            @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
                sortOrder.add("sort_name");
                // The last column is a correlated subquery that yields 1 for a task with an active
                // completion and NULL otherwise; the terms column joins listable term names with "
                // | " in tasks_terms rowid order.
                projection.addAll(Arrays.asList(new String[] {
                    "tasks._id",
                    "tasks.name",
                    "due_at",
                    "(SELECT GROUP_CONCAT(term_name, ' | ') FROM ("
                            + "SELECT terms.name AS term_name FROM tasks_terms"
                            + " JOIN terms ON tasks_terms.term_id = terms._id"
                            + " JOIN categories ON terms.category_id = categories._id"
                            + " WHERE categories.listable = 1 AND tasks_terms.task_id = tasks._id"
                            + " ORDER BY tasks_terms.rowid"
                            + ")) AS listable_category_terms",
                    "(SELECT 1 FROM completed_tasks ct WHERE ct.task_id = tasks._id AND ct.removed_at IS NULL) AS complete"
                }));

                // Called with the outer class name to reach the subclass hook instead of recursing
                // into this method.
                AbstractTaskListFragment.this.prepareQuery(loaderArgs, projection, selection, selectionArgs, sortOrder);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // sectionManager sees the new cursor before the base loader's handling in super
                // runs.
                sectionManager.onLoadFinished(data);
                super.onLoadFinished(loader, data);
            }

        };
        setListAdapter(listLoader.getAdapter());
    }

    protected abstract void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder);

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loaderId = generateLoaderId();
        // The fragment's arguments become the loader's args Bundle.
        getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
    }

    @Override public void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), TaskActivity.class);
        // The row id comes from tasks._id and is sent as a long extra.
        intent.putExtra("task_id", id);
        startActivity(intent);
    }
}
