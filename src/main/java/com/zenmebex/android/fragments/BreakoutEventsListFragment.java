/*
 * Shows the events contained in the event whose id arrives in the launching intent's "event_id"
 * extra, read from the active gathering's event provider, filtered by container_id and ordered by
 * position. onCreateView inflates the layout and keeps the list view, which Android creates before
 * onActivityCreated runs. onActivityCreated then builds an EventListLoader subclass that supplies
 * a colored adapter, adds the container filter and sort, and hides the list when no rows come
 * back. It attaches that loader's adapter to the list and starts the loader. Item clicks are
 * passed to the loader by row id.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.R;
import com.zenmebex.android.data.loaders.EventListLoader;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.StaticListView;

import java.util.List;

public class BreakoutEventsListFragment extends Fragment implements StaticListView.OnListItemClickListener {
    EventListLoader listLoader;
    StaticListView listView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listLoader = new EventListLoader(getActivity(), EventProvider.getContentUri(getActiveGathering().getId())) {
            @Override
            protected SimpleCursorAdapter createAdapter(Context context, int layout) {
                return new StaticListView.SimpleCursorAdapter(context, layout, null, EVENT_DISPLAY_COLUMNS, EVENT_VIEW_IDS) {
                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                        // Colors are reapplied on every bind because list rows are recycled, so
                        // each row gets the gathering's colors before its values are filled in.
                        UI.setTextColors(BreakoutEventsListFragment.this.getGatheringDesign().getColors(), view, EVENT_LIST_TEXT_COLORS);
                        super.bindView(view, context, cursor);
                    }
                };
            }

            @Override
            protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
                super.prepareQuery(loaderArgs, projection, selection, selectionArgs, sortOrder);
                selection.add("container_id = ?");
                // The value comes from the loader args built in onActivityCreated; if the key were
                // missing, Bundle.getLong would give 0.
                selectionArgs.add(String.valueOf(loaderArgs.getLong("container_id")));

                // Inserted at index 0 so that ordering by position takes precedence over any sort
                // terms the base query added.
                sortOrder.add(0, "position ASC");
            }


            /**
             * In addition to forwarding to super, will simply hide the event list if it is empty.
             */
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                BreakoutEventsListFragment.this.listView.setVisibility(data.getCount() > 0 ? View.VISIBLE : View.GONE);
                super.onLoadFinished(loader, data);
            }
        };

        listView.setAdapter(listLoader.getAdapter());
        
        Bundle args = new Bundle();
        // The launching intent must carry extras; its "event_id" becomes the container whose
        // children are listed.
        args.putLong("container_id", getActivity().getIntent().getExtras().getLong("event_id"));
        getLoaderManager().initLoader(generateLoaderId(), args, listLoader);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.breakout_events_fragment, container, false);
        listView = (StaticListView)view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onListItemClick(StaticListView listView, View view, int position, long id) {
        listLoader.onEventClicked(id);
    }
}
