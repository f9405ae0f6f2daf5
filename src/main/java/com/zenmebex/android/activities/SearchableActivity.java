/*
 * Base for feature screens that switch a ViewAnimator between normal content and a search
 * fragment. The subclass passes the menu and layout resources. The layout needs view_animator and
 * a search_fragment of type T, and the menu needs an action_search item. Expanding the search
 * action sets isSearching and shows child 1, and collapsing clears it and shows child 0, while the
 * search fragment gets query events from SearchActionProvider as its observer.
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

public abstract class SearchableActivity<T extends ISearchActionObserver> extends FeatureActivity {

    /**
     * Child 0 holds the normal content and child 1 the search results, as chosen in
     * updateDisplayedChild.
     */
    ViewAnimator viewAnimator;

    boolean isSearching = false;

    int menuResourceId;

    /**
     * Found in onCreate, so it is already set when initializeOptionsMenu registers it as the
     * search observer during menu creation.
     */
    T searchFragment;

    protected final int layoutResourceId;

    public SearchableActivity(String featureId, int menuResourceId, int layoutResourceId, boolean autoTracking) {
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

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(menuResourceId, menu);

        initializeOptionsMenu(menu);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Subclasses that override this to add items should call it first so the search action stays
     * wired.
     */
    protected void initializeOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchActionProvider searchActionProvider = new SearchActionProvider(this, searchMenuItem);

        searchActionProvider.setSearchObserver(searchFragment);
        searchActionProvider.setHint(R.string.hint_search);

        searchActionProvider.setOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The flag is set before updateDisplayedChild reads it through isSearching(), and
                // returning true lets the item expand.
                isSearching = true;
                updateDisplayedChild();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the item collapse, and clearing the flag first brings child
                // 0 back.
                isSearching = false;
                updateDisplayedChild();
                return true;
            }
        });
    }

    void updateDisplayedChild() {
        // 0 is the standard (non-tab) navigation mode
        if (isSearching()) {
            actionBar.setNavigationMode(0);
            viewAnimator.setDisplayedChild(1);
        }
        else {
            actionBar.setNavigationMode(0);
            viewAnimator.setDisplayedChild(0);
        }

    }

    /**
     * Subclasses can widen what counts as searching, because updateDisplayedChild reads this
     * method rather than the field.
     */
    protected boolean isSearching() {
        return isSearching;
    }
}
