/*
 * Plays one video and shows its title, subtitle and HTML description. onCreate wires the VideoView
 * to a MediaController, colors the text views from the gathering design, and starts VideoLoader
 * with the intent extras, which must hold "video_id". When the row loads, the video path, texts
 * and description are filled in and one page-view hit is sent. Playback starts by itself once the
 * player reports it is prepared.
 */
package com.zenmebex.android.activities;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.providers.VideoProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;
import com.zenmebex.android.util.WebViews;

import java.util.HashMap;
import java.util.Map;

public class VideoActivity extends Activity {

  TextView titleView;
  TextView subtitleView;
  WebView descriptionView;
  VideoView videoView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.video_view);
    // The screen title comes from the "videos" feature of the configuration.
    setTitle(getFeature().getLabel());

    videoView = (VideoView) findViewById(R.id.video);
    final MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(videoView);
    mediaController.setMediaPlayer(videoView);
    videoView.setMediaController(mediaController);
    // setVideoPath is called only after the loader returns, so playback and enabling the controls
    // wait for both the data and player preparation.
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
        mp.start();
        mediaController.setEnabled(true);
      }
    });

    titleView = (TextView) findViewById(R.id.title);
    subtitleView = (TextView) findViewById(R.id.subtitle);
    descriptionView = (WebView) findViewById(R.id.description);

    WebViews.setupWebView(descriptionView);

    // Maps each text view to its color role; the description is a WebView and is styled through
    // the design's fragment styles instead.
    Map<TextView, ColorMap.TextColor> textColorMap = new HashMap<TextView, ColorMap.TextColor>();
    textColorMap.put(titleView, ColorMap.TextColor.PRIMARY);
    textColorMap.put(subtitleView, ColorMap.TextColor.SECONDARY);
    UI.setTextColors(getGatheringDesign().getColors(), textColorMap);

    // The intent extras become the loader args, which is where onCreateLoader reads video_id.
    getSupportLoaderManager().initLoader(generateLoaderId(),
                                         getIntent().getExtras(),
                                         new VideoLoader());
  }

  /**
   * Overridden so design customizations are applied right after any layout is set, including the
   * one in onCreate.
   */
  @Override
  public void setContentView(int layoutResId) {
    super.setContentView(layoutResId);
    applyDesignCustomizations();
  }

  @Override
  protected void applyDesignCustomizations() {
    super.applyDesignCustomizations();

    // The action bar background uses the current design's "toolbar" drawable.
    getSupportActionBar().setBackgroundDrawable(
        getCurrentDesign().getColors().getDrawable("toolbar"));
  }

  /**
   * Guards trackView so the page view is sent at most once per activity instance, even if the
   * loader delivers a cursor again.
   */
  boolean sentTrackingHit = false;

  protected void trackView() {
    if (!sentTrackingHit) {
      // The label joins the feature label and the text already in titleView, so trackView must run
      // after the title is set; the path embeds the gathering id and the video_id extra, 0 if
      // absent.
      UserTracker.pageView(
          "videos/show",
          String.format("%s - %s", getFeature().getLabel(), titleView.getText()),
          String.format("/apps/%d/gatherings/%d/videos/%d",
                        783,
                        getActiveGathering().getId(),
                        getIntent().getLongExtra("video_id", 0)));
      sentTrackingHit = true;
    }
  }

  Feature getFeature() {
    return getFeatures().get("videos");
  }

  private class VideoLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      String[] projection = {"_id", "name", "subhead", "description", "playlist_url", "universal_encoded_url"};
      // The URI names a single video of the active gathering, so only the first row is read.
      return new CursorLoader(
          VideoActivity.this,
          VideoProvider.getContentUri(getActiveGathering().getId(), args.getLong("video_id")),
          projection,
          null,
          null,
          null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      CursorHelper c = new CursorHelper(cursor);
      // An empty cursor leaves every view untouched.
      if (cursor.moveToFirst()) {
        String videoPath = c.getString("universal_encoded_url");
        // Without a URL the player is never prepared, so nothing plays, but the text is still
        // shown.
        if (videoPath != null) {
          videoView.setVideoPath(videoPath);
        }
        titleView.setText(c.getString("name"));
        subtitleView.setText(c.getString("subhead"));
        trackView();

        String description = c.getString("description");
        // A null description hides the web view entirely instead of showing an empty page.
        if (description != null) {
          descriptionView.setVisibility(View.VISIBLE);
          WebViews.displayContent(descriptionView, getGatheringDesign().prependFragmentStyles(description));
        }
        else {
          descriptionView.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
  }
}
