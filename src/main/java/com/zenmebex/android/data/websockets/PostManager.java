package com.zenmebex.android.data.websockets;

import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.mappings.PostMapping;
import com.zenmebex.android.data.providers.PostProvider;

/**
 * Mirrors new and removed posts ("new-post", "remove-post" on the gathering channel) into the
 * local post table.
 */
public class PostManager extends RecordManager {
    public PostManager(Activity activity, Gathering gathering) {
        super(activity, gathering, "post");
    }

    @Override
    protected Uri getContentUri(long gatheringId) {
        return PostProvider.getContentUri(gatheringId);
    }

    @Override
    protected IMapping createMapping() {
        return new PostMapping();
    }
}
