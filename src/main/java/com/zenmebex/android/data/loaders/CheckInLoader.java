/*
 * Checks whether a check-in of a given kind exists for one resource in a gathering. It queries
 * only _id and passes the result to the subclass as a boolean.
 */
package com.zenmebex.android.data.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zenmebex.android.data.providers.CheckInProvider;

abstract public class CheckInLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Context context;
    private final long gatheringId;
    private final long resourceId;
    private final String checkInKind;

    /**
     * resourceId is matched against the resource_id column.
     */
    public CheckInLoader(Context context, long gatheringId, long resourceId, String checkInKind) {
        this.context = context;
        this.gatheringId = gatheringId;
        this.checkInKind = checkInKind;
        this.resourceId = resourceId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {"_id"};
        // Argument order must match the placeholders, kind first and then resource id, so kind k
        // with resource 17 gives {k, 17}.
        String[] selectionArgs = {this.checkInKind, String.valueOf(this.resourceId)};
        return new CursorLoader(context, CheckInProvider.getContentUri(gatheringId), projection,
                                "kind = ? AND resource_id = ?", selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Any matching row means checked in, and an empty cursor reports false. The cursor is not
        // kept, so onLoaderReset has nothing to release.
        this.onCheckInStateLoaded(cursor.getCount() > 0);
    }

    protected abstract void onCheckInStateLoaded(boolean checkedIn);

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
