/*
 * Builds the exhibitor list for the current gathering. onCreate makes a SimpleCursorAdapterLoader
 * over the gathering's exhibitor content URI. Its adapter binds five cursor columns to row views,
 * colors the text through the static map and lets sectionManager adjust each bound row. The
 * loader's query adds a fixed projection and a sort by sort_name, then passes the same lists to
 * the abstract prepareQuery so subclasses can filter or extend it. Loading starts in
 * onActivityCreated under a generated id, and a row tap opens ExhibitorActivity for that row's id.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.ExhibitorActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.ExhibitorProvider;
import com.zenmebex.android.widget.SectionManager;
import com.zenmebex.android.widget.WebImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractExhibitorListFragment extends SupportListFragment {
    /**
     * Maps each text view id in a row to the color role ColoredCursorAdapter applies to it;
     * exhibitor_image has no entry here.
     */
    public static final Map<Integer, ColorMap.TextColor> EXHIBITOR_LIST_TEXT_COLORS = new HashMap<Integer, ColorMap.TextColor>();
    static {
        EXHIBITOR_LIST_TEXT_COLORS.put(R.id.exhibitor_name, ColorMap.TextColor.PRIMARY);
        EXHIBITOR_LIST_TEXT_COLORS.put(R.id.exhibitor_sponsor_level, ColorMap.TextColor.SECONDARY);
        EXHIBITOR_LIST_TEXT_COLORS.put(R.id.exhibitor_location, ColorMap.TextColor.SECONDARY);
        EXHIBITOR_LIST_TEXT_COLORS.put(R.id.exhibitor_terms, ColorMap.TextColor.TERTIARY);
    }

    /**
     * Starts as SectionManager.NULL so bindView and onLoadFinished can call it without null
     * checks; being protected, subclasses can replace it.
     */
    protected SectionManager sectionManager = SectionManager.NULL;
    protected SimpleCursorAdapterLoader listLoader;
    /**
     * Assigned in onActivityCreated and kept so the same loader can be referred to after
     * initLoader.
     */
    protected int loaderId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is built here so its adapter can be attached to the list at once, while the
        // query itself only starts in onActivityCreated.
        listLoader =
            new SimpleCursorAdapterLoader(getActivity(), R.layout.exhibitor_list_item, ExhibitorProvider.getContentUri(getGathering().getId())) {
                @Override protected SimpleCursorAdapter createAdapter(Context context, int resourceId) {
                    // These names pair by position with the view ids below: name to
                    // exhibitor_name, icon_url to exhibitor_image, sponsor_level_name to
                    // exhibitor_sponsor_level, location_name to exhibitor_location and
                    // listable_category_terms to exhibitor_terms.
                    String[] uiBindFrom = new String[] { "name", "icon_url",
                        "sponsor_level_name", "location_name", "listable_category_terms" };
                    return new ColoredCursorAdapter(
                        getGatheringDesign().getColors(),
                        EXHIBITOR_LIST_TEXT_COLORS,
                        context, resourceId, null,
                        uiBindFrom,
                        new int[] {
                            R.id.exhibitor_name,
                            R.id.exhibitor_image,
                            R.id.exhibitor_sponsor_level,
                            R.id.exhibitor_location,
                            R.id.exhibitor_terms
                        }
                    ) {
                        @Override public void bindView(View view, Context context, Cursor cursor) {
                            super.bindView(view, context, cursor);
                            // Runs after the default binding, so sectionManager sees a fully
                            // filled row together with the cursor at that row's position.
                            sectionManager.updateView(view, cursor);
                        }
                    };
                }

                @Override protected SimpleCursorAdapter.ViewBinder createViewBinder() {
                    return new SimpleCursorAdapter.ViewBinder() {
                        // Returning true for every column means this binder does all binding
                        // itself and SimpleCursorAdapter's default binding never runs.
                        @Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                            String value = cursor.getString(columnIndex);
                            if (value != null) {
                                // VISIBLE is set again on each bind because a recycled row may
                                // have been hidden for an earlier cursor row.
                                view.setVisibility(View.VISIBLE);

                                // The image column holds a URL that WebImageView loads; every
                                // other bound view is cast to TextView.
                                if (view.getId() == R.id.exhibitor_image) {
                                    ((WebImageView) view).setImageURL(value);
                                } else {
                                    ((TextView) view).setText(value);
                                }
                            } else {
                                // A NULL column removes its view from the layout, so an exhibitor
                                // with no location shows no empty location line.
                                view.setVisibility(View.GONE);
                            }

                            return true;
                        }
                    };
                }

                // The subqueries resolve the location name and join listable category term names
                // with " | " in exhibitors_terms rowid order, so terms A then B show as "A | B";
                // with no listable terms GROUP_CONCAT yields NULL and the terms view is hidden.
                @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
                    projection.addAll(Arrays.asList(new String[] {
                        "exhibitors._id",
                        "exhibitors.name",
                        "icon_url",
                        "sponsor_level_name",
                        "(SELECT name FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_name",
                        "(SELECT GROUP_CONCAT(term_name, ' | ') FROM ("
                            + "SELECT terms.name AS term_name FROM exhibitors_terms"
                                + " JOIN terms ON exhibitors_terms.term_id = terms._id"
                                + " JOIN categories ON terms.category_id = categories._id"
                                + " WHERE categories.listable = 1 AND exhibitors_terms.exhibitor_id = exhibitors._id"
                            + " ORDER BY exhibitors_terms.rowid"
                            + ")) AS listable_category_terms"
                    }));
                    sortOrder.add("sort_name");

                    // Qualified with the outer class because a plain call would resolve to this
                    // loader method and recurse; it runs last so the subclass sees the base
                    // projection and sort.
                    AbstractExhibitorListFragment.this.prepareQuery(loaderArgs, projection, selection, selectionArgs, sortOrder);
                }

                @Override public void onLoadFinished(Loader <Cursor> loader, Cursor data) {
                    // sectionManager receives the new cursor before the base loader's handling in
                    // super runs.
                    sectionManager.onLoadFinished(data);
                    super.onLoadFinished(loader, data);
                }
            };
        setListAdapter(listLoader.getAdapter());
    }

    /**
     * Subclass hook; the lists already hold the base projection and sort order, and a subclass
     * adds its selection and arguments.
     */
    protected abstract void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder);

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the divider and its height are cleared so rows sit with no gap between them.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loaderId = generateLoaderId();
        // The fragment's arguments are passed to the loader as its args Bundle.
        getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
    }

    @Override public void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), ExhibitorActivity.class);
        // The id is the row id the cursor-backed adapter reports, taken from the exhibitors._id
        // column, and is sent as a long extra.
        intent.putExtra("exhibitor_id", id);
        startActivity(intent);
    }
}
