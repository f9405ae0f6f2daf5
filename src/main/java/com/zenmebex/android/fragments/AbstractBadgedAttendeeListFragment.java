/*
 * Base for attendee lists whose rows show a profile photo and a grid of badge images. For each
 * row, the loader's adapter reads "photo_url" and the space-separated "badge_image_urls" column,
 * hides the photo or the grid when there is nothing to show, and builds a small list-backed
 * adapter that feeds the badge grid. Subclasses add query pieces through prepareQuery, which runs
 * after the loader's defaults. The loader starts in onActivityCreated, and row clicks are handed
 * to the loader by row id.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.loaders.BadgedAttendeeListLoader;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.widget.ExpandableHeightGridView;
import com.zenmebex.android.widget.WebImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

abstract public class AbstractBadgedAttendeeListFragment extends SupportListFragment {

    protected BadgedAttendeeListLoader listLoader;
    protected int loaderId;

    protected abstract void prepareQuery(
        final Bundle bundle,
        final List<String> fields,
        final List<String> conditions,
        final List<String> conditionValues,
        final List<String> orderClauses
    );

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        listLoader = new BadgedAttendeeListLoader(getActivity(), getGathering()) {
            @Override
            protected SimpleCursorAdapter createAdapter(Context context, int layoutID) {
                return new ColoredCursorAdapter(
                  getGatheringDesign().getColors(), ATTENDEE_LIST_TEXT_COLORS, context, layoutID, null,
                  ATTENDEE_DISPLAY_COLUMNS, ATTENDEE_VIEW_IDS
                ) {
                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                        super.bindView(view, context, cursor);

                        CursorHelper c = new CursorHelper(cursor);

                        WebImageView attendeePhotoView = (WebImageView)view.findViewById(R.id.attendee_list_image);
                        String photoUrl = c.getString("photo_url");

                        // A null URL hides the photo with GONE so it takes no space; setting
                        // VISIBLE in the other branch restores it on a recycled row.
                        if (photoUrl != null){
                          attendeePhotoView.setImageURL(photoUrl);
                          attendeePhotoView.setVisibility(View.VISIBLE);
                        } else {
                          attendeePhotoView.setVisibility(View.GONE);
                        }

                        ExpandableHeightGridView badgeGridView = (ExpandableHeightGridView) view.findViewById(R.id.attendee_badges);

                        // URLs are separated by single spaces, so "a b a" splits into three
                        // entries: a, b and a.
                        String[] badgeImageUrls = c.getString("badge_image_urls").split(" ");
                        ArrayList<String> imageUrls = new ArrayList<>();
                        // Repeats are dropped while first-seen order is kept, so "a b a" ends up
                        // as [a, b] and each badge shows once.
                        for (String imageUrl : badgeImageUrls) {
                          if (imageUrl != null && !imageUrls.contains(imageUrl)) {
                            imageUrls.add(imageUrl);
                          }
                        }

                        // The grid is shown only when at least one URL remains; otherwise GONE
                        // collapses it for this row.
                        if (imageUrls.size() > 0) {
                          // A new adapter is built on every bind and given no cursor, because it
                          // serves the URL list directly.
                          ImageAdapter imageAdapter = new ImageAdapter(getActivity(), null, 0 , imageUrls);

                          badgeGridView.setAdapter(imageAdapter);
                          badgeGridView.setExpanded(true);
                          // A non-focusable grid lets a tap on the row still reach
                          // onListItemClick.
                          badgeGridView.setFocusable(false);
                          badgeGridView.setVisibility(View.VISIBLE);

                        } else {
                          badgeGridView.setVisibility(View.GONE);
                        }
                    }
                };
            }

            @Override
            protected void prepareQuery(
                    final Bundle bundle,
                    final List<String> fields,
                    final List<String> conditions,
                    final List<String> conditionValues,
                    final List<String> orderClauses
            ) {
                super.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
                AbstractBadgedAttendeeListFragment.this.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
            }

            // Unlike the plain attendee list, no section manager is involved here, so this only
            // defers to the loader.
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                super.onLoadFinished(loader, cursor);
            }
        };

        setListAdapter(listLoader.getAdapter());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        loaderId = generateLoaderId();

        getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
    }

    @Override
    public void onListItemClick(ListView list, View item, int position, long id) {
        listLoader.onAttendeeClicked(id);
    }

    /**
     * Caches a badge cell's image and progress views; it is stored as the view's tag so a recycled
     * cell skips findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

    /**
     * Extends CursorAdapter but ignores its cursor: count, items and ids all come from the URL
     * list. Because getView is overridden, cells are never built through newView or bindView.
     */
    private class ImageAdapter extends CursorAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> imageUrls;
        private DisplayImageOptions options;

        ImageAdapter(Context context, Cursor c, int flags, ArrayList<String> imageUrls) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
            this.imageUrls = imageUrls;

            // Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes
            // per pixel instead of 4 and keeps no alpha channel.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public String getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so cell 2 has id 2.
            return position;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view = convertView;
            // A cell is inflated and its holder created only when there is no recycled view to
            // reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.badge_grid_image_item, parent, false);
                holder = new ViewHolder();
                assert view != null;

                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Each call starts a load for this cell's URL, and the listeners capture this cell's
            // holder, so progress updates go to the matching cell.
            ImageLoader.getInstance()
                    .displayImage(getItem(position), holder.imageView, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Progress is reset to 0 and shown when a load begins, then hidden
                            // again when it fails or completes.
                            holder.progressBar.setProgress(0);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Progress is shown as a percentage; for example, 512 of 2048 bytes
                            // gives round(25.0) = 25.
                            holder.progressBar.setProgress(Math.round(100.0f * current / total));
                        }
                    });

            return view;
        }
    }
}
