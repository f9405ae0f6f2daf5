/*
 * Lists the current gathering's news feeds and opens the tapped one. A SimpleCursorAdapterLoader
 * subclass supplies the adapter and the query columns, and it also acts as the loader callbacks.
 * onCreate puts its adapter on the list, then onActivityCreated starts the loader with the
 * fragment's arguments.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.NewsFeedActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.loaders.SimpleCursorAdapterLoader;
import com.zenmebex.android.data.providers.NewsFeedProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFeedListFragment extends SupportListFragment {

	SimpleCursorAdapterLoader adapterLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        adapterLoader = new SimpleCursorAdapterLoader(getActivity(), R.layout.news_feed_list_item, NewsFeedProvider.getContentUri(getGathering().getId())) {
			@Override
			protected SimpleCursorAdapter createAdapter(Context context, int layoutId) {
                final String[] from = {"name"};
                final int[] to = {R.id.name};
                Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
                textColors.put(R.id.name, ColorMap.TextColor.PRIMARY);
				// Binds the name column to R.id.name in the gathering's primary text color.
				return new ColoredCursorAdapter(getGatheringDesign().getColors(), textColors,context, layoutId, from, to);
			}

            @Override
            protected SimpleCursorAdapter.ViewBinder createViewBinder() {
                return null;
            }

			@Override
			protected void prepareQuery(Bundle args, List<String> projection, List<String> selection, List<String> selectionSet, List<String> groups) {
				// The _id column is qualified with the news_feeds table name. The row id it yields
				// is what onListItemClick receives.
				projection.addAll(Arrays.asList(new String[] { "news_feeds._id", "name" }));
			}
        };

        setListAdapter(adapterLoader.getAdapter());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(generateLoaderId(), getArguments(), adapterLoader);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), NewsFeedActivity.class);
        // Sends the tapped row's id as news_feed_id.
        intent.putExtra("news_feed_id", id);
        startActivity(intent);
	}
}
