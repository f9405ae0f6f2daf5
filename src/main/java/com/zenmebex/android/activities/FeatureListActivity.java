/*
 * Abstract feature screen that hosts a single fragment, whose class the subclass supplies, inside
 * a LinearLayout built in code. Page views are always tracked automatically, since the constructor
 * passes true for autoTracking.
 */
package com.zenmebex.android.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.zenmebex.android.R;

public abstract class FeatureListActivity extends FeatureActivity {

  public FeatureListActivity(String featureId) {
    super(featureId, true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LinearLayout view = new LinearLayout(this);
    view.setId(R.id.list_fragment_view);
    setContentView(view);

    try {
      // The fragment is added only on first creation; on recreation the fragment manager restores
      // the one tagged featureId + "_fragment", so adding it again would duplicate it. Any failure
      // to instantiate it is rethrown as a RuntimeException.
      if (savedInstanceState == null) {
        Fragment fragment = getFragmentClass().newInstance();
        getFragmentManager().beginTransaction()
          .add(R.id.list_fragment_view, fragment, featureId + "_fragment")
          .commit();
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    setContentView(view);
  }

  /**
   * newInstance() is used, so the returned class needs an accessible no-argument constructor.
   */
  protected abstract Class<? extends Fragment> getFragmentClass();

}
