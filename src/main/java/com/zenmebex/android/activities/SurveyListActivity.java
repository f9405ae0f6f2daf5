/*
 * Screen that only sets the surveys layout, passing "surveys" and false to its FeatureActivity
 * base, with no other setup of its own.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

public class SurveyListActivity extends FeatureActivity {

    public SurveyListActivity() {
        super("surveys", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_view);
    }
}
