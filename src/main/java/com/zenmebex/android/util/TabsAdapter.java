package com.zenmebex.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.zenmebex.android.Activity;

import java.util.ArrayList;

/**
 * Keeps the action bar tabs and a ViewPager of fragments in step: selecting a tab shows its page
 * and swiping to a page selects its tab. The selected position is remembered per feature under
 * "<featureId>TabPosition" in the application preferences.
 */
public class TabsAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    static final class TabInfo {
        final Class<?> fragmentClass;
        final Bundle args;

        TabInfo(Class<?> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    final Activity activity;
    final ActionBar actionBar;
    final ViewPager viewPager;
    final String featureId;
    final ArrayList<TabInfo> tabs = new ArrayList<>();

    /**
     * Counts tab selections since the owner last reset it to 0. The first one is the selection the
     * action bar makes by itself when tabs are added, and is not stored, so it cannot overwrite the
     * remembered position before the owner restores it.
     */
    public int tabSelectCount = 0;

    public TabsAdapter(Activity activity, ViewPager viewPager, String featureId) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.actionBar = activity.getSupportActionBar();
        this.viewPager = viewPager;
        this.featureId = featureId;
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> fragmentClass, Bundle args) {
        TabInfo info = new TabInfo(fragmentClass, args);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        // The pager learns of the new page before the action bar selects the first tab, which
        // moves the pager to it.
        notifyDataSetChanged();
        actionBar.addTab(tab);
    }

    public void clearTabs() {
        tabs.clear();
        actionBar.removeAllTabs();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        return Fragment.instantiate(activity, info.fragmentClass.getName(), info.args);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Without tab navigation (a single placeholder page, or while searching) there is no tab
        // to follow the page; nor while the tabs are rebuilt, when the pager learns of a page
        // before the action bar has its tab.
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && position < actionBar.getTabCount()) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int position = tab.getPosition();
        viewPager.setCurrentItem(position);

        if (tabSelectCount > 0 && featureId != null) {
            PreferencesHelper preferences = activity.getGDApplication().getPreferences();
            preferences.put(featureId + "TabPosition", position);
            preferences.commit();
        }
        tabSelectCount++;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
