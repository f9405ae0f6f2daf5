package com.zenmebex.android.fragments;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.Application;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.GatheringDesign;

/**
 * List of one provider's rows for the active gathering, on the framework fragment manager so that
 * FeatureListActivity and layout fragment tags can host it. Subclasses supply the adapter, the
 * loader and the intent a tapped row opens.
 */
public abstract class BasicListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    ColoredCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = createListAdapter();
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows color their own background, so the list behind them takes the same color.
        getListView().setBackgroundColor(getGatheringDesign().getColors().getColor("bg"));

        // Each fragment has its own loader manager, so one fixed id is enough.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    public abstract ColoredCursorAdapter createListAdapter();

    /**
     * Intent started for a tapped row; null starts nothing.
     */
    public Intent getListItemClickIntent(long id) {
        return null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = getListItemClickIntent(id);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    protected Gathering getGathering() {
        return ((Application) getActivity().getApplication()).getActiveGathering();
    }

    protected GatheringDesign getGatheringDesign() {
        return getGathering().getDesign();
    }
}
