package com.zenmebex.android.fragments;

import android.net.Uri;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.providers.PostProvider;

/**
 * Shows the post whose comments are listed below it, as a row of the post list. The
 * arguments are those of CommentListFragment; entity_id is the post id.
 */
public class PostHeaderFragment extends RecordHeaderFragment {
    public PostHeaderFragment() {
        super(R.layout.post_list_item, PostListFragment.POST_PROJECTION);
    }

    @Override
    protected ColoredCursorAdapter createAdapter() {
        return PostListFragment.createPostAdapter(getActivity(), getGatheringDesign().getColors());
    }

    @Override
    protected Uri getContentUri(long gatheringId, long entityId) {
        return PostProvider.getContentUri(gatheringId, entityId);
    }
}
