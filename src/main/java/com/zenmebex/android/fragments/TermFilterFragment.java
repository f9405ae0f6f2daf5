/*
 * Builds a term filter screen: one row per category, each with a spinner of that category's
 * filterable terms, preselected from the intent's "term_ids". The loader reads term rows sorted by
 * category name; onLoadFinished groups them into a category cursor for the list and one term
 * cursor per category, and fills a TermFilter with each category's term ids. Spinner selections
 * update TermFilter by category position, and getFilterValues reads the chosen ids back. A content
 * observer, live between onStart and onStop, restarts the loader whenever the term data changes.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.TermProvider;

import java.util.ArrayList;
import java.util.List;

public class TermFilterFragment extends SupportListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  static final String[] CATEGORY_COLUMN_NAMES = {BaseColumns._ID, "name"};
  /**
   * Term cursors use _id so the spinner's item id is the term id, or -1 for the "not filtered"
   * row.
   */
  static final String[] TERM_COLUMN_NAMES     = {BaseColumns._ID, "name"};

  /**
   * Indexed by category position, the same position the list cursor gives in bindView.
   */
  MatrixCursor[]     categoryTermsCursors;
  CategoryListAdapter listViewAdapter;
  TermFilter          termFilter;
  ContentObserver     contentObserver;
  int                 loaderId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listViewAdapter = new CategoryListAdapter();
    setListAdapter(listViewAdapter);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    return layoutInflater.inflate(R.layout.term_filter_fragment, viewGroup, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    loaderId = generateLoaderId();
    // The intent extras must carry "resource_types" for the query built in onCreateLoader.
    getLoaderManager().initLoader(loaderId, getActivity().getIntent().getExtras(), this);
  }

  @Override
  protected Gathering getGathering() {
    return ((Application) getActivity().getApplication()).getActiveGathering();
  }

  @Override
  public void onStart() {
    // Created with a Handler, so onChange runs on the thread that called onStart; it reloads with
    // the intent extras again.
    contentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        getLoaderManager().restartLoader(loaderId, getActivity().getIntent().getExtras(), TermFilterFragment.this);
      }
    };

    getActivity().getContentResolver()
                 .registerContentObserver(TermProvider.getContentUri(getGathering().getId()), false, contentObserver);
    super.onStart();
  }

  @Override
  public void onStop() {
    // Pairs with the registration in onStart so no reload is requested while stopped.
    getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    super.onStop();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    final String[] projection = new String[] {"terms._id", "terms.name", "categories._id AS category_id",
        "categories.name AS category_name", "resource_types"};

    final String selection = "resource_types LIKE ? AND filterable = 1";
    // Wraps the value as "%value%", matching it anywhere inside resource_types.
    final String[] selectionArgs = new String[] {String.format("%%%s%%", args.getString("resource_types"))};

    return new CursorLoader(getActivity(), TermProvider.getContentUri(getGathering().getId()), projection, selection,
                            selectionArgs, "category_name");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // This is the number of term rows, not categories; it bounds the category count, so trailing
    // slots may stay unused.
    final int categoryCount = cursor.getCount();
    categoryTermsCursors = new MatrixCursor[categoryCount];
    // Built fresh on each load, so selections made in the spinners are replaced by the intent's
    // initial "term_ids".
    termFilter = new TermFilter(categoryCount,
                                getActivity().getIntent()
                                             .getExtras()
                                             .getLongArray("term_ids"));
    final MatrixCursor categoriesCursor = new MatrixCursor(CATEGORY_COLUMN_NAMES);

    // Grouping relies on rows of one category being adjacent, which the sort by category name
    // gives when names are distinct. Rows (t1,c5),(t2,c5),(t3,c9) yield categories [c5,c9] and
    // term cursors [[-1,t1,t2],[-1,t3]].
    long lastCategoryId = 0;
    int categoryPosition = -1;
    MatrixCursor categoryTermsCursor = null;

    while (cursor.moveToNext()) {
      long categoryId = cursor.getLong(2);

      if (categoryId != lastCategoryId) {
        categoryPosition++;
        lastCategoryId = categoryId;

        categoriesCursor.addRow(new Object[] {lastCategoryId, cursor.getString(3)});
        categoryTermsCursor = new MatrixCursor(TERM_COLUMN_NAMES);
        // Every category's term cursor starts with a -1 row, which the selection listener treats
        // as no selection.
        categoryTermsCursor.addRow(new Object[] {-1L, getString(R.string.not_filtered)});
        categoryTermsCursors[categoryPosition] = categoryTermsCursor;
      }

      long termId = cursor.getLong(0);
      assert categoryTermsCursor != null;
      categoryTermsCursor.addRow(new Object[] {termId, cursor.getString(1)});
      // Also preselects the term if its id is among the initial ids.
      termFilter.addCategoryTerm(categoryPosition, termId);
    }

    // The loader owns its cursor; rewind it so a redelivery reads it from the start.
    cursor.moveToPosition(-1);

    listViewAdapter.swapCursor(categoriesCursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    listViewAdapter.swapCursor(null);
  }

  /**
   * termFilter is null until the first load finishes.
   */
  public long[] getFilterValues() {
    return termFilter.getSelectedTermIds();
  }

  static class CategoryViewHolder {
    TextView labelView;
    Spinner  spinnerView;
  }

  class CategoryListAdapter extends ResourceCursorAdapter {
    public CategoryListAdapter() {
      super(TermFilterFragment.this.getActivity(), R.layout.term_filter_list_item, null, 0);
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
      // The list cursor's position is the category position used for the term cursors and
      // TermFilter.
      final int categoryPosition = cursor.getPosition();
      final CategoryViewHolder holder;

      if (view.getTag() == null) {
        holder = new CategoryViewHolder();
        holder.labelView = (TextView) view.findViewById(R.id.category_name);
        holder.spinnerView = (Spinner) view.findViewById(R.id.term_filter_spinner);
        view.setTag(holder);
      } else {
        holder = (CategoryViewHolder) view.getTag();
      }

      holder.labelView.setText(cursor.getString(cursor.getColumnIndex("name")));
      holder.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
          // Ids above 0 are real terms; the -1 "not filtered" row clears the category's selection.
          if (id > 0) {
            termFilter.onTermSelected(categoryPosition, id);
          } else {
            termFilter.onTermRemoved(categoryPosition);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
          termFilter.onTermRemoved(categoryPosition);
        }
      });

      final SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(TermFilterFragment.this.getActivity(),
                                                                         android.R.layout.simple_spinner_item, null,
                                                                         new String[] {"name"},
                                                                         new int[] {android.R.id.text1}, 0);

      holder.spinnerView.setAdapter(spinnerAdapter);
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerAdapter.swapCursor(categoryTermsCursors[categoryPosition]);
      // "+1" skips the leading -1:not filtered row
      holder.spinnerView.setSelection(termFilter.getSelectedTermPosition(categoryPosition) + 1);
    }
  }

  /**
   * Holds one term list and one selected id per category position; a selection of 0 means none.
   */
  class TermFilter {
    final long[] initialTermIdSelection;
    final long[] categoryTermSelections;
    final List[] categoryTerms;

    TermFilter(int termCount, long[] initialTermIdSelection) {
      categoryTerms = new List[termCount];
      for (int i = 0; i < categoryTerms.length; i++) {categoryTerms[i] = new ArrayList<Long>();}

      // A missing "term_ids" becomes an empty array, so nothing is preselected.
      this.initialTermIdSelection = initialTermIdSelection != null ? initialTermIdSelection : new long[0];
      categoryTermSelections = new long[termCount];
    }

    /**
     * Keeps only ids above 0, in category order: selections {0,12,7} return {12,7}.
     */
    public long[] getSelectedTermIds() {
      final List<Long> selected = new ArrayList<Long>(categoryTermSelections.length);
      for (long selection : categoryTermSelections) {
        if (selection > 0) {
          selected.add(selection);
        }
      }

      final long[] termIds = new long[selected.size()];
      for (int i = 0; i < termIds.length; i++) {
        termIds[i] = selected.get(i);
      }

      return termIds;
    }

    public int getSelectedTermPosition(int categoryPosition) {
      return categoryTerms[categoryPosition].indexOf(categoryTermSelections[categoryPosition]);
    }

    public void onTermSelected(int position, long id) {
      categoryTermSelections[position] = id;
    }

    public void onTermRemoved(int position) {
      categoryTermSelections[position] = 0;
    }

    /**
     * If several initial ids fall in one category, the last matching term added wins: initial
     * {4,6} with terms added 4 then 6 selects 6.
     */
    public void addCategoryTerm(int categoryPosition, long termId) {
      categoryTerms[categoryPosition].add(termId);

      for (long id: initialTermIdSelection) {
        if (id == termId) {
          categoryTermSelections[categoryPosition] = termId;
          break;
        }
      }
    }
  }
}
