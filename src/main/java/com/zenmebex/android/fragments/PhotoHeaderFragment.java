package com.zenmebex.android.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.providers.PhotoProvider;

/**
 * Shows the photo whose comments are listed below it, as a row of the photo list. The
 * arguments are those of CommentListFragment; entity_id is the photo id.
 */
public class PhotoHeaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    ColoredCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_list_item, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = PhotoListFragment.createPhotoAdapter(getActivity(), getGatheringDesign().getColors());
        getLoaderManager().initLoader(generateLoaderId(), getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long entityId = args.getLong(CommentListFragment.ENTITY_ID);
        return new CursorLoader(getActivity(), PhotoProvider.getContentUri(getActiveGathering().getId(), entityId), PhotoListFragment.PHOTO_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Until the photo row is synced the header stays empty; a later change reloads it.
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
