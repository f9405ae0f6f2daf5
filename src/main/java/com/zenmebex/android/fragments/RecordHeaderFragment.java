package com.zenmebex.android.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.data.ColoredCursorAdapter;

/**
 * Shows the record whose comments are listed below it, as a row of its list. The arguments are
 * those of CommentListFragment; entity_id is the record id.
 */
public abstract class RecordHeaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    ColoredCursorAdapter adapter;
    int layoutId;
    String[] projection;

    protected RecordHeaderFragment(int layoutId, String[] projection) {
        this.layoutId = layoutId;
        this.projection = projection;
    }

    protected abstract ColoredCursorAdapter createAdapter();

    protected abstract Uri getContentUri(long gatheringId, long entityId);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = createAdapter();
        getLoaderManager().initLoader(generateLoaderId(), getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long entityId = args.getLong(CommentListFragment.ENTITY_ID);
        return new CursorLoader(getActivity(), getContentUri(getActiveGathering().getId(), entityId), projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Until the record row is synced the header stays empty; a later change reloads it.
        // swapCursor maps the bound columns, which bindView needs.
        adapter.swapCursor(cursor);
        if (cursor.moveToFirst() && getView() != null) {
            adapter.bindView(getView(), getActivity(), cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
