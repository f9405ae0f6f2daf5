/*
 * Lets the user pick terms to filter a list by, and returns the chosen term IDs to the calling
 * screen under the "term_ids" extra. TermFilterDelegate lives in the calling activity. Its
 * startActivity launches this screen with the current selection, and its onActivityResult stores
 * the returned IDs and notifies every registered ITermFilterListener. FilterMenuItemManager is one
 * such listener: it swaps the filter menu icon when the selection changes, and as a cursor loader
 * callback it hides the menu item when no filterable term matches its resource type.
 */
package com.zenmebex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.TermProvider;
import com.zenmebex.android.fragments.TermFilterFragment;

import java.util.ArrayList;

public class TermFilterActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.filter_dialog_title);

    setContentView(R.layout.term_filter_activity);

    // The fragment comes from the inflated layout, so setContentView must run first; the apply
    // handler reads the selection from it at click time.
    final TermFilterFragment fragment = (TermFilterFragment) getSupportFragmentManager()
        .findFragmentById(R.id.term_filter_fragment);

    findViewById(R.id.clear_filters_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent resultData = new Intent();
        // Clearing returns an empty array rather than no extra, so the delegate sees length 0 and
        // marks the list as unfiltered.
        resultData.putExtra("term_ids", new long[0]);
        setResult(RESULT_OK, resultData);
        finish();
      }
    });

    findViewById(R.id.apply_filters_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent resultData = new Intent();
        // A non-OK result, such as leaving with back, is ignored by the delegate, which keeps the
        // previous filter.
        resultData.putExtra("term_ids", fragment.getFilterValues());
        setResult(RESULT_OK, resultData);
        finish();
      }
    });
  }


  /**
   * Called by TermFilterDelegate with the new selection after each OK result; the array is empty
   * when filters were cleared.
   */
  public interface ITermFilterListener {
    public void onFilterChanged(long[] termIds);
  }

  public static class TermFilterDelegate {
    final Activity activity;
    boolean isFiltered;
    /**
     * Last selection returned by the filter screen; null until the first OK result, and passed in
     * as the starting selection on the next launch.
     */
    long[] filterTermIds;
    ArrayList<ITermFilterListener> listeners;

    public TermFilterDelegate(Activity activity) {
      this.activity = activity;
      this.listeners = new ArrayList<ITermFilterListener>();
    }

    public void addListener(ITermFilterListener listener) {
      listeners.add(listener);
    }

    /**
     * The request code is fixed at 0, so the host activity must forward its onActivityResult here;
     * resourceTypes is passed through under "resource_types".
     */
    public void startActivity(String resourceTypes) {
      Intent intent = new Intent(activity, TermFilterActivity.class);
      intent.putExtra("resource_types", resourceTypes);
      intent.putExtra("term_ids", filterTermIds);
      activity.startActivityForResult(intent, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode == RESULT_OK) {
        filterTermIds = data.getLongArrayExtra("term_ids");
        // isFiltered is false both for a missing extra and for the empty array sent by the clear
        // button.
        isFiltered = filterTermIds != null && filterTermIds.length > 0;

        // Listeners are told in registration order, also when the selection was cleared.
        for (ITermFilterListener listener : listeners) {
          listener.onFilterChanged(filterTermIds);
        }
      }

    }
  }

  public static class FilterMenuItemManager implements LoaderManager.LoaderCallbacks<Cursor>, ITermFilterListener {
    final Context context;
    private final long gatheringId;
    final MenuItem menuItem;
    final String resourceType;

    public FilterMenuItemManager(Context context,
                                 TermFilterActivity.TermFilterDelegate termFilterDelegate,
                                 Menu menu, long gatheringId, String resourceType) {
      this.context = context;
      this.gatheringId = gatheringId;
      this.resourceType = resourceType;
      // The menu must already contain action_term_filter; the item is cached so later callbacks
      // can change its icon and visibility.
      this.menuItem = menu.findItem(R.id.action_term_filter);

      // Registering in the constructor keeps the icon in step with every later result of the
      // delegate.
      termFilterDelegate.addListener(this);
    }

    public void onFilterChanged(long[] termIds) {
      // For example, {4, 9} shows the filter-on icon and an empty array shows the filter-off icon.
      int resourceId = (termIds.length > 0) ? R.drawable.ab_icon_filter_on
        : R.drawable.ab_icon_filter_off;
      menuItem.setIcon(resourceId);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Counts filterable terms whose resource_types column contains resourceType as a substring:
      // for "video" the argument becomes "%video%", because the doubled percent signs in the
      // format string yield literal wildcards.
      return new CursorLoader(context, TermProvider.getContentUri(gatheringId),
                              new String[] { "COUNT(*) AS _count" },
                              "resource_types LIKE ? AND filterable = 1",
                              new String[] { String.format("%%%s%%", resourceType) }, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      // An empty cursor or a count of 0 hides the filter action, so no filter is offered when
      // there is nothing to pick.
      boolean anyTerms = data.moveToFirst() && data.getInt(0) > 0;
      menuItem.setVisible(anyTerms);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }
  }
}
