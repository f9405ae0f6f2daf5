/*
 * Shows a single photo's screen with its comment list and live comment updates. On first creation,
 * given a feature id and a positive photo_id extra, it adds a CommentListFragment for that photo
 * and starts a background fetch of its comments. The CommentManager binds to the photo's channel
 * events in onResume and unbinds in onPause, so events are handled only while the screen is in the
 * foreground.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.websockets.CommentManager;
import com.zenmebex.android.fragments.CommentListFragment;

public class PhotoActivity extends FeatureActivity {

	long photoId;
	CommentManager commentManager;

	public PhotoActivity() {
		super("photos", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_view);
		photoId = getIntent().getLongExtra("photo_id", 0L);

		// The savedInstanceState check keeps a second fragment from being added after recreation,
		// when the fragment manager restores the existing one.
		if (savedInstanceState == null && featureId != null && photoId > 0) {
			Bundle args = new Bundle();

			CommentListFragment commentListFragment = new CommentListFragment();

			args.putString("feature_id", featureId);
			args.putLong("entity_id", photoId);
			commentListFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.comment_list_fragment, commentListFragment).commit();

			FetchResource fetchResource = new FetchResource(this, featureId);
			fetchResource.new FetchComments(photoId).execute();
		}
		// Created on every onCreate because onResume and onPause always use it.
		commentManager = new CommentManager(this, getActiveGathering());
	}

	@Override
	protected void onResume() {
		super.onResume();
		commentManager.bindChannelEvents(featureId, photoId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		commentManager.unbindChannelEvents();
	}

	@Override
	String getTrackingScreen() {
		return String.format("%s/show", featureId);
	}

	@Override
	String getTrackingTitle() {
		return String.format("%s - %s", getFeature().getLabel(), getTitle());
	}

	@Override
	String getTrackingPath() {
		return String.format("/apps/%d/gatherings/%d/photos/%d", 783, getActiveGathering().getId(), photoId);
	}

	@Override
	public String getNoteTitle() {
		// Falls back to the feature id and photo id when there is no title; for example, feature f
		// with photo 42 gives f/42.
		return getTitle() != null ? getTitle().toString() : String.format("%s/%s", featureId, photoId);
	}

	@Override
	public String getNotePath() {
		return String.format("%s/%s",  featureId, photoId);
	}

}
