package com.zenmebex.android.fragments;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.PostActivity;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.providers.PostProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.widget.WebImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the gathering's posts, newest first, with author, age, text and comment count; tapping one
 * opens PostActivity with its comments.
 */
public class PostListFragment extends BasicListFragment {
    static final String[] POST_COLUMNS = {"author_photo_url", "author_name", "created_at", "text", "comment_count"};
    static final int[] POST_VIEW_IDS = {R.id.post_author_photo, R.id.post_author_name, R.id.post_created_at, R.id.post_text, R.id.post_comment_count};
    static final String[] POST_PROJECTION = {"_id", "author_photo_url", "author_name", "created_at", "text", "comment_count"};

    /**
     * Also binds the single post shown above its comments by PostHeaderFragment.
     */
    static ColoredCursorAdapter createPostAdapter(final Context context, ColorMap colors) {
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.post_author_name, ColorMap.TextColor.SECONDARY);
        textColors.put(R.id.post_created_at, ColorMap.TextColor.TERTIARY);
        textColors.put(R.id.post_text, ColorMap.TextColor.PRIMARY);
        textColors.put(R.id.post_comment_count, ColorMap.TextColor.TERTIARY);

        ColoredCursorAdapter adapter = new ColoredCursorAdapter(colors, textColors, context, R.layout.post_list_item, null, POST_COLUMNS, POST_VIEW_IDS);
        adapter.setViewBinder(new AuthoredItemViewBinder(context));
        return adapter;
    }

    @Override
    public ColoredCursorAdapter createListAdapter() {
        return createPostAdapter(getActivity(), getGatheringDesign().getColors());
    }

    @Override
    public Intent getListItemClickIntent(long id) {
        Intent intent = new Intent(getActivity(), PostActivity.class);
        intent.putExtra("post_id", id);
        return intent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Server ids grow with time, so the highest id is the newest post.
        return new CursorLoader(getActivity(), PostProvider.getContentUri(getGathering().getId()), POST_PROJECTION, null, null, "_id DESC");
    }

    /**
     * Binds the columns shared by posts and photos: author photo, time since creation, comment
     * count and any image. Empty columns hide their view; other text is bound by default.
     */
    static class AuthoredItemViewBinder implements SimpleCursorAdapter.ViewBinder {
        final Context context;

        AuthoredItemViewBinder(Context context) {
            this.context = context;
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            String value = cursor.getString(columnIndex);
            view.setVisibility(!TextUtils.isEmpty(value) ? View.VISIBLE : View.GONE);

            boolean bound = false;
            String column = cursor.getColumnName(columnIndex);
            if (TextUtils.isEmpty(value)) {
                bound = true;
            } else if (column.equals("author_photo_url") || column.equals("original_image_url")) {
                ((WebImageView) view).setImageURL(value);
                bound = true;
            } else if (column.equals("created_at")) {
                long time = DateFormats.getDateInMillis(value, DateFormats.getServerFormat());
                ((TextView) view).setText(DateFormats.getTimeAgo(time));
                bound = true;
            } else if (column.equals("comment_count")) {
                ((TextView) view).setText(context.getString(R.string.comment_count, cursor.getInt(columnIndex)));
                bound = true;
            }
            return bound;
        }
    }
}
