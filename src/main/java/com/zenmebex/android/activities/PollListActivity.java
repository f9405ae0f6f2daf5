/*
 * Shows the gathering's polls by binding to the "polls" feature and inflating polls_view, whose
 * layout supplies the content.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

public class PollListActivity extends FeatureActivity {

  public PollListActivity() {
    super("polls", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.polls_view);
    
  }

}
