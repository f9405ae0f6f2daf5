package com.zenmebex.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.activities.PhotoActivity;
import com.zenmebex.android.activities.PostActivity;
import com.zenmebex.android.data.loaders.SocialFeedListLoader;
import com.zenmebex.android.data.providers.SocialFeedProvider;

/**
 * Lists the whole social feed of one person. The arguments name the owner: feature_id is the
 * owner kind (speakers, attendees or members) and entity_id its id. Tapping a post or photo opens
 * it with its comments.
 */
public class SocialFeedListFragment extends SupportListFragment {
    SocialFeedListLoader socialFeedListLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        Uri socialFeedUri = SocialFeedProvider.getContentUri(getGathering().getId(), args.getString("feature_id"), args.getLong("entity_id"));
        socialFeedListLoader = new SocialFeedListLoader(getActivity(), getGathering(), socialFeedUri);
        setListAdapter(socialFeedListLoader.getAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setBackgroundColor(getGatheringDesign().getColors().getColor("bg"));
        getLoaderManager().initLoader(generateLoaderId(), getArguments(), socialFeedListLoader);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        long entityId = cursor.getLong(cursor.getColumnIndex("entity_id"));
        String kind = cursor.getString(cursor.getColumnIndex("kind"));

        // Only post and photo rows with a positive entity id open a detail screen.
        if ("post".equals(kind) && entityId > 0) {
            Intent intent = new Intent(getActivity(), PostActivity.class);
            intent.putExtra("post_id", entityId);
            startActivity(intent);
        } else if ("photo".equals(kind) && entityId > 0) {
            Intent intent = new Intent(getActivity(), PhotoActivity.class);
            intent.putExtra("photo_id", entityId);
            startActivity(intent);
        }
    }
}
