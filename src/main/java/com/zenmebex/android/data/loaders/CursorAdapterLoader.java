/*
 * Couples a CursorAdapter with a cursor loader. A subclass calls initializeLoader to set the
 * context, URI and adapter; the query is built from overridable projection, selection and sort
 * hooks, and the results are swapped into the adapter.
 */
package com.zenmebex.android.data.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorAdapterLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    CursorAdapter adapter;
    Context context;
    Uri contentUri;

    protected CursorAdapterLoader() { }

    /**
     * Must run before the loader starts, because onCreateLoader reads context and contentUri and
     * the callbacks use the adapter. It calls createAdapter, so any subclass state that method
     * needs must already be set.
     */
    protected void initializeLoader(
        Context context,
        int listItemResourceId,
        Uri contentUri
    ) {
        this.context = context;
        this.contentUri = contentUri;

        adapter = createAdapter(context, listItemResourceId);
    }

    protected abstract CursorAdapter createAdapter(Context context, int listItemResourceId);

    public CursorAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        List<String> whereClauses = new ArrayList<>();
        List<String> whereClauseParameters = new ArrayList<>();

        if(args == null) {
            // An empty bundle means none of the hooks has to check for null.
            args = new Bundle(0);
        }

        String[] projection = createProjection(args);

        // Clauses are joined with AND, so [a = ?, b = ?] gives a = ? AND b = ?, and the parameters
        // are passed in list order.
        prepareLoaderSelection(args, projection, whereClauses, whereClauseParameters);

        return new CursorLoader(
            context,
            contentUri,
            projection,
            TextUtils.join(" AND ", whereClauses),
            whereClauseParameters.toArray(new String[whereClauseParameters.size()]),
            createSortOrder(args)
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open for the loader to close, unlike changeCursor.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    protected abstract String[] createProjection(Bundle args);

    protected void prepareLoaderSelection(Bundle args, String[] projection, List<String> whereClauses, List<String> whereClauseParameters) {

    }

    protected String createSortOrder(Bundle args) {
        // Null lets the provider choose its default order.
        return null;
    }
}
