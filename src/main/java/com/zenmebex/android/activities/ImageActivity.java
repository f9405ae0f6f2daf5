package com.zenmebex.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Fragment;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.PhotoProvider;
import com.zenmebex.android.fragments.ImageListBaseFragment;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;

/**
 * Shows the gathering's photos as images only. FRAGMENT_INDEX 1 shows a grid of every photo;
 * FRAGMENT_INDEX 2 pages through the IMAGE_URLS extra full screen, starting at IMAGE_POSITION.
 * Tapping a grid cell opens the pager over the grid's images.
 */
public class ImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            int fragmentIndex = getIntent().getIntExtra(ImageListBaseFragment.Extra.FRAGMENT_INDEX, 1);
            android.support.v4.app.Fragment fragment = fragmentIndex == 2 ? new ImagePagerFragment() : new ImageGridFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.image_fragment, fragment).commit();
        }
    }

    /**
     * Grid of the photos' images, newest first.
     */
    public static class ImageGridFragment extends ImageListBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        CursorAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int cellSize = UI.px(getActivity(), 100);
            GridView gridView = new GridView(getActivity());
            gridView.setColumnWidth(cellSize);
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setBackgroundColor(getGatheringDesign().getColors().getColor("bg"));

            adapter = new CursorAdapter(getActivity(), null, 0) {
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    WebImageView imageView = new WebImageView(context);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
                    return imageView;
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    ((WebImageView) view).setImageURL(cursor.getString(1));
                }
            };
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cursor cursor = adapter.getCursor();
                    ArrayList<String> imageUrls = new ArrayList<String>(cursor.getCount());
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        imageUrls.add(cursor.getString(1));
                    }
                    startImagePagerActivity(imageUrls, position);
                }
            });

            listView = gridView;
            return gridView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            getLoaderManager().initLoader(generateLoaderId(), null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Photos without an image have nothing to show here.
            return new CursorLoader(getActivity(), PhotoProvider.getContentUri(getActiveGathering().getId()),
                    new String[] {"_id", "original_image_url"}, "original_image_url IS NOT NULL", null, "_id DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Full screen pages over the IMAGE_URLS argument, starting at IMAGE_POSITION.
     */
    public static class ImagePagerFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ArrayList<String> imageUrls = getArguments().getStringArrayList(ImageListBaseFragment.Extra.IMAGE_URLS);

            ViewPager viewPager = new ViewPager(getActivity());
            viewPager.setId(R.id.view_pager);
            viewPager.setBackgroundColor(getResources().getColor(android.R.color.black));
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return imageUrls.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    WebImageView imageView = new WebImageView(container.getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageURL(imageUrls.get(position));
                    container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    return imageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            viewPager.setCurrentItem(getArguments().getInt(ImageListBaseFragment.Extra.IMAGE_POSITION, 0));

            return viewPager;
        }
    }
}
