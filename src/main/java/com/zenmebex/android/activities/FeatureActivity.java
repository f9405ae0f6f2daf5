/*
 * Base activity for a screen bound to one feature id, which is used as the lookup key into
 * getFeatures(). onCreate titles the screen with the feature's label, marks the feature active in
 * the sliding menu, and registers a local receiver that finishes the activity on a feature switch
 * or gathering list broadcast. onDestroy unregisters that receiver and, if
 * setupGatheringSyncMonitor was called, the sync monitor as well. The share intent is kept in a
 * field, so setShareIntent may run before or after setupShareMenuAction builds the provider.
 */
package com.zenmebex.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.services.GatheringSyncMonitor;
import com.zenmebex.android.services.GatheringSyncService;
import com.zenmebex.android.util.UserTracker;
import com.zenmebex.android.widget.ShareActionProvider;

public class FeatureActivity extends SlidingMenuActivity {

  public static final String ACTION_SWITCH_FEATURE = FeatureActivity.class.getCanonicalName() + ".ACTION_SWITCH_FEATURE";

  /**
   * Ensures trackView sends at most one page view per instance, even though onStart runs on every
   * return to the foreground.
   */
  boolean sentTrackingHit;

  String featureId;

  boolean autoTracking;

  GatheringSyncMonitor gatheringSyncMonitor;

  /**
   * When autoTracking is true, onStart calls trackView, so the page view is sent the first time
   * the screen becomes visible.
   */
  public FeatureActivity(String featureId, boolean autoTracking) {
    this.featureId = featureId;
    this.autoTracking = autoTracking;
    sentTrackingHit = false;
  }

  public <T extends Feature> T getFeature(Class<T> clazz) {
    return getFeatures().get(featureId, clazz);
  }

  public Feature getFeature() {
    return getFeatures().get(featureId);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (autoTracking)
      trackView();
  }

  String getTrackingTitle() {
    return getTitle().toString();
  }

  /**
   * Combines the fixed 783, the active gathering's id and the feature id; for example, gathering
   * 12 and feature "agenda" give "/apps/783/gatherings/12/agenda". An active gathering must be
   * set, because its getId is called here.
   */
  String getTrackingPath() {
    return String.format("/apps/%d/gatherings/%d/%s",
      783,
      getActiveGathering().getId(),
      featureId);
  }

  String getTrackingScreen() {
    return String.format("%s/index", featureId);
  }

  @Override
  public String getNoteTitle() {
    return getTitle().toString();
  }

  @Override
  public String getNotePath() {
    return String.format("%s/index", featureId);
  }

  ShareActionProvider shareActionProvider;
  Intent shareIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getFeature().getLabel());
    slidingMenuManager.setActiveFeature(getFeature());

    // Both filtered actions are handled alike: any match finishes this screen, so switching
    // features or returning to the gathering list closes it.
    featureChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        finish();
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(FeatureActivity.ACTION_SWITCH_FEATURE);
    filter.addAction(GatheringListActivity.ACTION_LIST_GATHERINGS);

    registerLocalBroadcastReceiver(featureChangeReceiver, filter);
  }

  BroadcastReceiver featureChangeReceiver;

  @Override
  protected void onDestroy() {
    // Both receivers are unregistered before super.onDestroy; the monitor exists only if a
    // subclass called setupGatheringSyncMonitor.
    if (featureChangeReceiver != null) {
      unregisterLocalBroadcastReceiver(featureChangeReceiver);
    }
    if (gatheringSyncMonitor != null) {
      unregisterLocalBroadcastReceiver(gatheringSyncMonitor);
    }
    super.onDestroy();
  }

  protected void setupGatheringSyncMonitor(int... loaderIDs) {
    // The monitor gets the loader manager and the given loader ids, and it hears the sync
    // service's start and stop broadcasts through the local receiver registered below.
    gatheringSyncMonitor = new GatheringSyncMonitor(getSupportLoaderManager(), loaderIDs);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(GatheringSyncService.ACTION_START);
    intentFilter.addAction(GatheringSyncService.ACTION_STOP);

    registerLocalBroadcastReceiver(gatheringSyncMonitor, intentFilter);

  }

  protected void trackView() {
    if (!sentTrackingHit) {
      UserTracker.pageView(getTrackingScreen(),
        getTrackingTitle(),
        getTrackingPath());
      sentTrackingHit = true;
    }
  }


  /**
   * The menu must contain R.id.action_share, or findItem returns null and setVisible throws. The
   * item is shown only when isVisible is true and the gathering configuration enables sharing.
   * Each call builds a new provider that carries the last stored share intent.
   */
  protected void setupShareMenuAction(Menu menu, boolean isVisible) {
    MenuItem shareItem = menu.findItem(R.id.action_share);
    shareItem.setVisible(isVisible && getGatheringConfiguration().isSharingEnabled());
    shareActionProvider = new ShareActionProvider(this);
    shareActionProvider.setShareIntent(shareIntent);
    MenuItemCompat.setActionProvider(shareItem, shareActionProvider);
    MenuItemCompat.collapseActionView(shareItem);
    // mutate() gives this item its own drawable, so the white tint does not change other users of
    // the same icon resource.
    Drawable icon = shareItem.getIcon().mutate();
    icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    shareItem.setIcon(icon);
  }

  protected void setShareIntent(Intent shareIntent) {
    // Kept for the provider that setupShareMenuAction creates when the menu is (re)built.
    this.shareIntent = shareIntent;
    // Before the menu exists there is no provider, and the intent is only stored.
    if (shareActionProvider != null) {
      shareActionProvider.setShareIntent(shareIntent);
    }

  }

}
