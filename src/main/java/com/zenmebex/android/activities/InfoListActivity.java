/*
 * Feature list screen for `infos`, whose list content comes from `InfoListFragment`.
 */
package com.zenmebex.android.activities;

import android.app.Fragment;

import com.zenmebex.android.fragments.InfoListFragment;

public class InfoListActivity extends FeatureListActivity {
    public InfoListActivity() {
        super("infos");
    }
    
    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return InfoListFragment.class;
    }
}
