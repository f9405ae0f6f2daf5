/*
 * Base for fragments that list images. Subclasses must set listView before onResume, where the
 * shared ImageLoader is paused while the list is flung. startImagePagerActivity opens
 * ImageActivity with the URL list and the position to start at.
 */
package com.zenmebex.android.fragments;

import android.content.Intent;
import android.widget.AbsListView;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.activities.ImageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;

public abstract class ImageListBaseFragment extends Fragment {

    protected AbsListView listView;

    @Override
    public void onResume() {
        super.onResume();
        applyScrollListener();
    }

    public static class Extra {
        public static final String FRAGMENT_INDEX = "com.zenmebex.android.FRAGMENT_INDEX";
        public static final String IMAGE_POSITION = "com.zenmebex.android.IMAGE_POSITION";
        public static final String IMAGE_URLS = "com.zenmebex.android.IMAGE_URLS";
    }

    protected void startImagePagerActivity(ArrayList<String> imageUrls, int position) {
        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra(Extra.FRAGMENT_INDEX, 2);
        intent.putExtra(Extra.IMAGE_POSITION, position);
        intent.putExtra(Extra.IMAGE_URLS, imageUrls);
        startActivity(intent);
    }

    private void applyScrollListener() {
        // The flags are pauseOnScroll false and pauseOnFling true, so images keep loading during
        // touch scrolling but not during a fling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
    }
}
