/*
 * Adds term filtering to the searchable tabbed screen. A TermFilterDelegate created in the
 * constructor notifies both this activity and the search fragment when the filter changes. A
 * FilterMenuItemManager fed by a loader manages the filter menu item, and action_term_filter opens
 * the filter screen for filterResourceType, whose result returns through onActivityResult to the
 * delegate. An active filter counts as searching, so the search child stays visible and tabs stay
 * hidden while any filter is applied.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.action_providers.ISearchActionObserver;

public abstract class SearchableFilterableTabbedActivity<T extends ISearchActionObserver & TermFilterActivity.ITermFilterListener>
        extends SearchableTabbedActivity<T> implements TermFilterActivity.ITermFilterListener {

    String filterResourceType;

    TermFilterActivity.TermFilterDelegate termFilterDelegate;

    public SearchableFilterableTabbedActivity(String featureId, String filterResourceType, int menuResourceId, int layoutResourceId, boolean autoTracking) {
        super(featureId, menuResourceId, layoutResourceId, autoTracking);

        this.filterResourceType = filterResourceType;

        // Created in the constructor so this activity can be registered at once, while the search
        // fragment is added in onCreate because it exists only after the layout is set.
        termFilterDelegate = new TermFilterActivity.TermFilterDelegate(this);
        termFilterDelegate.addListener(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result also goes to the delegate after the superclass has seen it.
        termFilterDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // searchFragment is assigned by the superclass onCreate, so it can only be registered
        // after super.onCreate returns.
        termFilterDelegate.addListener((TermFilterActivity.ITermFilterListener) searchFragment);
    }

    @Override
    protected void initializeOptionsMenu(Menu menu) {
        super.initializeOptionsMenu(menu);

        // Filter
        TermFilterActivity.FilterMenuItemManager filterMenuItemManager =
                new TermFilterActivity.FilterMenuItemManager(this, termFilterDelegate, menu, getActiveGathering().getId(), filterResourceType);

        // The manager serves as the loader callbacks for the filter menu item, scoped to the
        // active gathering and filterResourceType.
        getSupportLoaderManager().initLoader(generateLoaderId(), null, filterMenuItemManager);
    }

    @Override
    public void onFilterChanged(long[] filterTermIds) {
        // Re-evaluating isSearching() switches to the search child when a filter is applied and
        // back when the filter is cleared.
        updateDisplayedChild();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.action_term_filter:
                termFilterDelegate.startActivity(filterResourceType);
                handled = true;
                break;

        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean isSearching() {
        return termFilterDelegate.isFiltered || isSearching;
    }
}
