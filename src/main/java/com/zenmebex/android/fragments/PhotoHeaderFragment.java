package com.zenmebex.android.fragments;

import android.net.Uri;

import com.zenmebex.android.R;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.providers.PhotoProvider;

/**
 * Shows the photo whose comments are listed below it, as a row of the photo list. The
 * arguments are those of CommentListFragment; entity_id is the photo id.
 */
public class PhotoHeaderFragment extends RecordHeaderFragment {
    public PhotoHeaderFragment() {
        super(R.layout.photo_list_item, PhotoListFragment.PHOTO_PROJECTION);
    }

    @Override
    protected ColoredCursorAdapter createAdapter() {
        return PhotoListFragment.createPhotoAdapter(getActivity(), getGatheringDesign().getColors());
    }

    @Override
    protected Uri getContentUri(long gatheringId, long entityId) {
        return PhotoProvider.getContentUri(gatheringId, entityId);
    }
}
