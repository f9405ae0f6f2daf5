/*
 * Builds action-bar tabs backed by a ViewPager from a cursor that each subclass returns from
 * queryTabs, giving every distinct tab identifier one fragment page through a TabsAdapter.
 * setupTabMode must run before any rebuild, because it creates the observer, pager and adapter
 * that updateTabs uses. A content observer on the current tab cursor rebuilds the tabs at once
 * while the activity is active, or leaves dataChanged set so onResume rebuilds them. An empty
 * cursor yields a single placeholder page with standard navigation, and the last tab position is
 * restored from preferences.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.PreferencesHelper;
import com.zenmebex.android.util.TabsAdapter;
import com.zenmebex.android.util.UI;

import java.util.ArrayList;

public abstract class TabbedActivity extends FeatureActivity {

    ViewPager viewPager;
    TabsAdapter tabsAdapter;
    boolean dataChanged;
    /**
     * Owned by this activity: each rebuild and onDestroy unregister the observer from it and close
     * it before it is dropped.
     */
    Cursor tabCursor;
    /**
     * Measured once in onCreate; a value of 2 makes tab labels white in updateTabs, and any other
     * value uses the design's button text color.
     */
    int screenOrientation;
    /**
     * Identifiers already added during the current rebuild, so a repeated identifier in the cursor
     * gets no second tab.
     */
    ArrayList<String> tabIdentifiers = new ArrayList<>();

    public TabbedActivity(String featureId, boolean autoTracking) {
        super(featureId, autoTracking);
        dataChanged = false;
    }

    protected String getMessageForEmptyTabs() {
        return getString(R.string.no_items);
    }

    protected Class getNullTabClass() {
        return NullTabFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenOrientation = getDeviceDefaultOrientation();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Cleared on pause so only a change reported while paused triggers a rebuild at the next
        // resume; one reported while active has rebuilt the tabs already.
        dataChanged = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rebuilds tabs before super.onResume when the observer saw new data while the activity
        // was paused.
        if (dataChanged) {
            updateTabs();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the last tab cursor, unregistering the observer first so no change notice
        // arrives for a closed cursor.
        if (tabCursor != null && !tabCursor.isClosed()) {
            tabCursor.unregisterContentObserver(contentObserver);
            tabCursor.close();
        }
        super.onDestroy();
    }

    String tabPositionIdentifier() {
        // Preference key for the remembered tab; for example, featureId "tasks" gives
        // "tasksTabPosition".
        return featureId + "TabPosition";
    }

    abstract Cursor queryTabs();

    abstract Bundle getTabFragmentArgs(String tabIdentifier, String tabLabel, Cursor cursor);

    abstract Class<? extends Fragment> getTabFragmentClass(String tabIdentifier, String tabLabel);

    ContentObserver contentObserver;

    /**
     * Must be called once the layout holding R.id.view_pager is set, since it looks up the pager
     * and builds the first set of tabs.
     */
    protected void setupTabMode(Bundle savedInstanceState) {
        contentObserver = new ContentObserver();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabsAdapter = createTabsAdapter();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        updateTabs();

        // A position saved in the instance state wins over the preference value, because
        // updateTabs has already applied selectSavedTab; it is only applied when at least one tab
        // exists.
        if (savedInstanceState != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS
                && tabsAdapter.getCount() > 0) {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt("position", 0));
        }

    }

    protected void selectSavedTab() {
        int savedTabPosition = 0;
        PreferencesHelper preferencesHelper = getGDApplication().getPreferences();
        if (featureId != null)
            savedTabPosition = preferencesHelper.getInt(tabPositionIdentifier());

        // Position 0 and any position past the last tab leave the selection as it is; for example,
        // a saved 3 with only 2 tabs is ignored.
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS
                && savedTabPosition > 0 && savedTabPosition < tabsAdapter.getCount()
                && tabsAdapter.getCount() > 0) {
            actionBar.setSelectedNavigationItem(savedTabPosition);
        }
    }

    protected TabsAdapter createTabsAdapter() {
        return new TabsAdapter(this, viewPager, featureId);
    }

    protected void updateNavigationMode(boolean hasTabs) {
        if (hasTabs) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Replaces every tab from a fresh queryTabs cursor, which must carry tab_identifier and
     * tab_label columns; getTabFragmentArgs receives it positioned on the row of the tab being
     * added.
     */
    void updateTabs() {
        // The previous cursor is detached and closed first so its observer stops firing on data
        // that no longer backs the tabs.
        if (tabCursor != null && !tabCursor.isClosed()) {
            tabCursor.unregisterContentObserver(contentObserver);
            tabCursor.close();
        }

        tabCursor = queryTabs();
        tabsAdapter.clearTabs();
        tabIdentifiers.clear();

        // With no rows, a single NullTabFragment page shows getMessageForEmptyTabs under standard
        // navigation, so no tab strip is drawn.
        if (tabCursor.getCount() == 0) {
            Bundle args = new Bundle(1);
            args.putString("message", getMessageForEmptyTabs());
            tabsAdapter.addTab(actionBar.newTab(), getNullTabClass(), args);
            updateNavigationMode(false /* has tabs? */);

        } else {
            while (tabCursor.moveToNext()) {
                String tabIdentifier = tabCursor.getString(tabCursor.getColumnIndex("tab_identifier"));
                String tabLabel = tabCursor.getString(tabCursor.getColumnIndex("tab_label"));
                int tabLabelColor;
                switch (screenOrientation) {
                    case 2:
                        tabLabelColor = getResources().getColor(R.color.white);
                        break;
                    default:
                        tabLabelColor = getGatheringDesign().getColors().getColor(ColorMap.TextColor.BUTTON.colorName);
                }

                // Only the first row for an identifier becomes a tab; later rows with the same
                // identifier are skipped.
                if (!tabIdentifiers.contains(tabIdentifier)) {
                    tabIdentifiers.add(tabIdentifier);

                    ActionBar.Tab tab = actionBar.newTab().setText(tabLabel);
                    // The label is also set on the custom view's text, since a tab with a custom
                    // view draws that view; its color comes from the orientation choice above.
                    tab.setCustomView(R.layout.tab_layout);
                    TextView textView = (TextView) tab.getCustomView().findViewById(android.R.id.tabcontent);
                    textView.setText(tabLabel);
                    textView.setTextColor(tabLabelColor);

                    tabsAdapter.addTab(tab, getTabFragmentClass(tabIdentifier, tabLabel), getTabFragmentArgs(tabIdentifier, tabLabel, tabCursor));
                }
            }
            updateNavigationMode(true /* has tabs? */);
            selectSavedTab();
        }

        // Registered last, on the new cursor, so the next change to the tab data calls onChange.
        tabCursor.registerContentObserver(contentObserver);
    }

    class ContentObserver extends android.database.ContentObserver {
        public ContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // A change arriving while the activity is inactive is kept in dataChanged, and
            // onResume rebuilds the tabs.
            tabsAdapter.tabSelectCount = 0;
            dataChanged = true;
            if (isActivityActive()) {
                updateTabs();
            }
        }
    }

    // 1 for portrait, 2 for landscape
    public int getDeviceDefaultOrientation() {
        // Compares the current display's pixel height and width; a square display counts as 2.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int height = dm.heightPixels;
        int width = dm.widthPixels;

        return height > width ? 1 : 2;
    }

    /**
     * Placeholder page whose text comes from the "message" argument that updateTabs puts in its
     * Bundle.
     */
    public static class NullTabFragment extends com.zenmebex.android.Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.null_tab_fragment, container, false);
            TextView nullMessageView = (TextView) view.findViewById(android.R.id.empty);
            nullMessageView.setText(getArguments().getString("message"));
            UI.setTextColor(getGatheringDesign().getColors(), nullMessageView, ColorMap.TextColor.BODY);

            return view;
        }
    }
}
