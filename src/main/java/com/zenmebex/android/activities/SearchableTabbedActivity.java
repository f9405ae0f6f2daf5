/*
 * Tabbed version of the search screen: a ViewAnimator switches between normal content (child 0)
 * and a search fragment (child 1), and tab navigation is hidden while searching. onCreate sets the
 * layout, finds the animator and search fragment, then sets up tabs. The menu wires a
 * SearchActionProvider whose expand and collapse events toggle isSearching and refresh the
 * display. updateNavigationMode is overridden so every navigation change, including those made by
 * the superclass, respects the searching state.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewAnimator;

import com.zenmebex.android.R;
import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.action_providers.SearchActionProvider;

public abstract class SearchableTabbedActivity<T extends ISearchActionObserver> extends TabbedActivity {

    ViewAnimator viewAnimator;

    boolean isSearching = false;

    int menuResourceId;

    protected final int layoutResourceId;

    T searchFragment;

    public SearchableTabbedActivity(String featureId, int menuResourceId, int layoutResourceId, boolean autoTracking) {
        super(featureId, autoTracking);

        this.menuResourceId = menuResourceId;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutResourceId);

        viewAnimator = (ViewAnimator)findViewById(R.id.view_animator);
        searchFragment = (T)getSupportFragmentManager().findFragmentById(R.id.search_fragment);

        setupTabMode(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(menuResourceId, menu);

        initializeOptionsMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Overridable so subclasses can add menu items, and an override should call this first to keep
     * search working.
     */
    protected void initializeOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchActionProvider searchActionProvider = new SearchActionProvider(this, searchMenuItem);

        searchActionProvider.setSearchObserver(searchFragment);
        searchActionProvider.setHint(R.string.hint_search);

        searchActionProvider.setOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The flag is set before updateDisplayedChild reads it through isSearching().
                isSearching = true;
                updateDisplayedChild();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearching = false;
                updateDisplayedChild();
                return true;
            }
        });

    }

    void updateDisplayedChild() {
        // tabCursor must be non-null here because getCount is called on it, and tabs are offered
        // only when it has rows.
        updateNavigationMode(tabCursor.getCount() > 0);
        // Example: with three day tabs and search expanded, updateNavigationMode(true) passes
        // false to the superclass, so the tabs hide and child 1 is shown.
        viewAnimator.setDisplayedChild(isSearching() ? 1 : 0);
    }

    protected boolean isSearching() {
        return isSearching;
    }

    @Override
    protected void updateNavigationMode(boolean hasTabs) {
        // Calls through virtual dispatch, including those from the superclass, land here, so tab
        // navigation is never turned on while isSearching() is true.
        super.updateNavigationMode(hasTabs && !isSearching());
    }

}
