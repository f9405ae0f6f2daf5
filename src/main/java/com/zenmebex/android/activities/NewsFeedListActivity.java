/*
 * Feature screen for "news_feeds" that adds nothing to the base activity setup except inflating
 * the news feeds layout.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

public class NewsFeedListActivity extends FeatureActivity {

    public NewsFeedListActivity() {
        super("news_feeds", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_feeds_view);
    }
}
