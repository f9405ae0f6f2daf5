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
import com.zenmebex.android.data.providers.PostProvider;

/**
 * Shows the post whose comments are listed below it, as a row of the post list. The
 * arguments are those of CommentListFragment; entity_id is the post id.
 */
public class PostHeaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    ColoredCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_list_item, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = PostListFragment.createPostAdapter(getActivity(), getGatheringDesign().getColors());
        getLoaderManager().initLoader(generateLoaderId(), getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long entityId = args.getLong(CommentListFragment.ENTITY_ID);
        return new CursorLoader(getActivity(), PostProvider.getContentUri(getActiveGathering().getId(), entityId), PostListFragment.POST_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Until the post row is synced the header stays empty; a later change reloads it.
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
