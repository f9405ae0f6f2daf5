package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.PhotoActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.PhotoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the gathering's photos, newest first, with author, age, image, caption and comment count;
 * tapping one opens PhotoActivity with its comments.
 */
public class PhotoListFragment extends BasicListFragment {
    static final String[] PHOTO_COLUMNS = {"author_photo_url", "author_name", "created_at", "original_image_url", "text", "comment_count"};
    static final int[] PHOTO_VIEW_IDS = {R.id.photo_author_photo, R.id.photo_author_name, R.id.photo_created_at, R.id.photo_image, R.id.photo_text, R.id.photo_comment_count};
    static final String[] PHOTO_PROJECTION = {"_id", "author_photo_url", "author_name", "created_at", "original_image_url", "text", "comment_count"};

    /**
     * Also binds the single photo shown above its comments by PhotoHeaderFragment.
     */
    static ColoredCursorAdapter createPhotoAdapter(Context context, ColorMap colors) {
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.photo_author_name, ColorMap.TextColor.SECONDARY);
        textColors.put(R.id.photo_created_at, ColorMap.TextColor.TERTIARY);
        textColors.put(R.id.photo_text, ColorMap.TextColor.PRIMARY);
        textColors.put(R.id.photo_comment_count, ColorMap.TextColor.TERTIARY);

        ColoredCursorAdapter adapter = new ColoredCursorAdapter(colors, textColors, context, R.layout.photo_list_item, null, PHOTO_COLUMNS, PHOTO_VIEW_IDS);
        adapter.setViewBinder(new PostListFragment.AuthoredItemViewBinder(context));
        return adapter;
    }

    @Override
    public ColoredCursorAdapter createListAdapter() {
        return createPhotoAdapter(getActivity(), getGatheringDesign().getColors());
    }

    @Override
    public Intent getListItemClickIntent(long id) {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra("photo_id", id);
        return intent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Server ids grow with time, so the highest id is the newest photo.
        return new CursorLoader(getActivity(), PhotoProvider.getContentUri(getGathering().getId()), PHOTO_PROJECTION, null, null, "_id DESC");
    }
}
