/*
 * Shows the social feed for one entity of a feature kind, with both values read from the launching
 * intent. On first creation, with a non-null kind and a positive id, it adds the list fragment
 * with those values and starts a FetchSocialFeed request. The tracking overrides format the same
 * kind and id into screen, title and path strings.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.fragments.SocialFeedListFragment;

public class SocialFeedActivity extends FeatureActivity {

    String featureKind;
    long entityId;

    public SocialFeedActivity() {
        super("posts", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Social Feed");
        setContentView(R.layout.social_feed_view);

        featureKind = getIntent().getStringExtra("feature_kind");
        // Defaults to 0 when the extra is missing, and the check below then skips the fragment and
        // the fetch.
        entityId = getIntent().getLongExtra("entity_id", 0);

        // A non-null savedInstanceState means the fragment manager restores the existing fragment,
        // so adding another one here would duplicate it.
        if (savedInstanceState == null && featureKind != null && entityId > 0) {
            Bundle args = new Bundle();
            SocialFeedListFragment socialFeedListFragment = new SocialFeedListFragment();

            args.putString("feature_id", featureKind);
            args.putLong("entity_id", entityId);
            socialFeedListFragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.social_feed_list_fragment, socialFeedListFragment)
                    .commit();

            FetchResource fetchResource = new FetchResource(SocialFeedActivity.this, featureKind);
            fetchResource.new FetchSocialFeed(entityId).execute();
        }
    }

    @Override
    String getTrackingScreen() { return String.format("%s/%d/social_feed", featureKind, entityId); }

    @Override
    String getTrackingTitle() {
        return String.format("%s - %s", "Social Feed", featureKind);
    }

    @Override
    String getTrackingPath() {
        return String.format("/apps/%d/gatherings/%d/%s/%d/social_feed", 783, getActiveGathering().getId(), featureKind, entityId);
    }
}
