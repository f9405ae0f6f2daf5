/*
 * Shows the badges screen for the "gaming" feature by setting the badges_view layout. All other
 * behavior comes from FeatureActivity.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

/**
 * Activity to handle badges.
 */
public class BadgeListActivity extends FeatureActivity {

    public BadgeListActivity() {
        super("gaming", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badges_view);
    }
}
