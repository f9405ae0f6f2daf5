/*
 * Feature screen for `links` that only sets its content layout; everything else comes from
 * `FeatureActivity`.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

public class LinkListActivity extends FeatureActivity {

    public LinkListActivity() {
        super("links", true);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_view);
    }
}
