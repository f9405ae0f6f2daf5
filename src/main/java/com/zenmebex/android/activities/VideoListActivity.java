/*
 * Screen for the "videos" feature: the superclass gets that key and a true flag, and onCreate
 * inflates the list layout.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;

public class VideoListActivity extends FeatureActivity {

  public VideoListActivity() {
    super("videos", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.videos_view);
  }
}
