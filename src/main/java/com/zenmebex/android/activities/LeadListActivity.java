package com.zenmebex.android.activities;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import com.zenmebex.android.fragments.LeadListFragment;
import com.zenmebex.android.util.PermissionManager;

/**
 * List screen for the leads feature: LeadListFragment scans badge codes continuously with the
 * camera and lists the scanned leads.
 */
public class LeadListActivity extends FeatureListActivity {
    public LeadListActivity() {
        super("leads");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanner needs the camera; 103 is the request code used for camera requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.requestCameraPermission(this, 103);
        }
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return LeadListFragment.class;
    }
}
