/*
 * Shows the comments for one post. onCreate reads "post_id" and, only on a fresh start with a
 * feature id and a positive id, adds a CommentListFragment and fetches its comments. The comment
 * manager follows this post's channel events between onResume and onPause. The tracking strings
 * and the note path are built from featureId and postId.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.websockets.CommentManager;
import com.zenmebex.android.fragments.CommentListFragment;

public class PostActivity extends FeatureActivity {
    CommentManager commentManager;

    long postId;

    public PostActivity() {
        super("posts", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_view);
        // Defaults to 0 when the extra is missing, which skips adding the fragment and fetching.
        postId = this.getIntent().getLongExtra("post_id", 0);

        if (savedInstanceState == null && this.featureId != null && postId > 0) {
            Bundle args = new Bundle();
            CommentListFragment commentListFragment = new CommentListFragment();
            args.putString("feature_id", this.featureId);
            args.putLong("entity_id", postId);
            commentListFragment.setArguments(args);

            // The fragment's arguments carry the same feature id and post id used for the fetch,
            // under "feature_id" and "entity_id".
            getSupportFragmentManager().beginTransaction().add(R.id.comment_list_fragment, commentListFragment).commit();

            FetchResource fetchResource = new FetchResource(this, this.featureId);
            fetchResource.new FetchComments(postId).execute();
        }

        // Created on every onCreate, including recreation, because onResume needs it even when the
        // fragment was restored.
        commentManager = new CommentManager(this, getActiveGathering());
    }

    @Override
    protected void onResume() {
        super.onResume();
        commentManager.bindChannelEvents(this.featureId, postId);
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
        // For example, gathering 12 and post 45 give "/apps/783/gatherings/12/posts/45".
        return String.format("/apps/%d/gatherings/%d/posts/%d", 783, getActiveGathering().getId(), postId);
    }

    @Override
    public String getNotePath() {
        // With featureId "posts" and post 45, this gives "posts/45".
        return String.format("%s/%s", featureId, postId);
    }


}
