package com.zenmebex.android.data.websockets;

import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.PhotoMapping;
import com.zenmebex.android.data.providers.PhotoProvider;

/**
 * Mirrors new and removed photos ("new-photo", "remove-photo" on the gathering channel) into the
 * local photo table.
 */
public class PhotoManager extends RecordManager {
    public PhotoManager(Activity activity, Gathering gathering) {
        super(activity, gathering, "photo");
    }

    @Override
    protected Uri getContentUri(long gatheringId) {
        return PhotoProvider.getContentUri(gatheringId);
    }

    @Override
    protected IMapping createMapping() {
        return new PhotoMapping();
    }
}
