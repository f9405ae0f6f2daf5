/*
 * Base loader callbacks that pair a CursorLoader with a SimpleCursorAdapter. Subclasses fill query
 * pieces in prepareQuery, which onCreateLoader turns into projection, selection, arguments and
 * sort order. Finished and reset cursors are swapped into the adapter. The constructor calls the
 * abstract adapter and binder factories, so subclass fields are still unset during those calls.
 * SpeakerListLoader, for example, reads its gathering only later, in bindView.
 */
package com.zenmebex.android.data.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleCursorAdapterLoader implements LoaderManager.LoaderCallbacks<Cursor> {
  final Context context;
  final Uri contentUri;
  final SimpleCursorAdapter adapter;

  public SimpleCursorAdapterLoader(Context context, int itemLayout, Uri contentUri) {
    this.context = context;
    this.contentUri = contentUri;
    this.adapter = createAdapter(context, itemLayout);
    // The binder is attached right after the adapter is created, so it is in place before any
    // cursor arrives.
    this.adapter.setViewBinder(createViewBinder());
  }

  public Context getContext() {
    return context;
  }

  public SimpleCursorAdapter getAdapter() {
    return adapter;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    List<String> columns = new ArrayList<String>(10);
    List<String> where = new ArrayList<String>(5);
    List<String> selectionArgs = new ArrayList<String>(5);
    List<String> sortColumn = new ArrayList<String>(2);

    // A null args value becomes an empty Bundle, so prepareQuery can read keys without a null
    // check.
    Bundle queryArgs = args == null ? new Bundle(0) : args;
    prepareQuery(queryArgs, columns, where, selectionArgs, sortColumn);

    // Where clauses are joined with AND, e.g. ["a = ?", "b LIKE ?"] becomes "a = ? AND b LIKE ?".
    // An empty list gives an empty selection.
    return new CursorLoader(
      context,
      contentUri,
      columns.toArray(new String[columns.size()]),
      TextUtils.join(" AND ", where),
      selectionArgs.toArray(new String[selectionArgs.size()]),
      generateSortOrder(sortColumn)
    );
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    adapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's reference to the cursor the loader is releasing.
    adapter.swapCursor(null);
  }

  /**
   * Example: ["a ASC", "b"] becomes "a ASC,b". An empty list gives null, which leaves ordering to
   * the provider.
   */
  String generateSortOrder(List<String> sortColumn) {
    return sortColumn.isEmpty() ? null : TextUtils.join(",", sortColumn);
  }

  protected abstract SimpleCursorAdapter createAdapter(Context context, int itemLayout);

  protected abstract SimpleCursorAdapter.ViewBinder createViewBinder();

  protected abstract void prepareQuery(Bundle arguments, List<String> columns, List<String> where, List<String> selectionArgs, List<String> sortColumn);
}
