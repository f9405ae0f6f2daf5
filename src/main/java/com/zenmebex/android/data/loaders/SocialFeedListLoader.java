package com.zenmebex.android.data.loaders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the posts and photos of one person, newest first, into rows laid out like comments:
 * author, text and how long ago it was created. The content URI selects the owner. Each row
 * carries entity_id and kind for opening the post or photo.
 */
public class SocialFeedListLoader extends SimpleCursorAdapterLoader {
  static final String[] PROJECTION = {
    "rowid AS _id",
    "entity_id",
    "kind",
    "author_name",
    "author_link",
    "author_photo_url",
    // Photos may have only a title; the short text is preferred when the server gives one.
    "COALESCE(short_text, text, title) AS feed_text",
    "created_at"
  };
  static final String[] DISPLAY_COLUMNS = {"author_name", "author_photo_url", "feed_text", "created_at"};
  static final int[] VIEW_IDS = {R.id.comment_author_name, R.id.comment_author_photo, R.id.comment_text, R.id.comment_created_at};

  final Gathering gathering;

  public SocialFeedListLoader(Context context, Gathering gathering, Uri contentUri) {
    super(context, R.layout.comment_list_item, contentUri);
    this.gathering = gathering;
  }

  @Override
  protected SimpleCursorAdapter createAdapter(Context context, int itemLayout) {
    return new StaticListView.SimpleCursorAdapter(context, itemLayout, null, DISPLAY_COLUMNS, VIEW_IDS, 0) {
      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        // gathering is read here, at bind time, because this adapter is built in the super
        // constructor before the field is set.
        Map<Integer, ColorMap.TextColor> textColors = new HashMap<Integer, ColorMap.TextColor>();
        textColors.put(R.id.comment_text, ColorMap.TextColor.PRIMARY);
        textColors.put(R.id.comment_author_name, ColorMap.TextColor.SECONDARY);
        textColors.put(R.id.comment_created_at, ColorMap.TextColor.TERTIARY);
        UI.setTextColors(gathering.getDesign().getColors(), view, textColors);
        super.bindView(view, context, cursor);
      }
    };
  }

  @Override
  protected SimpleCursorAdapter.ViewBinder createViewBinder() {
    return new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.comment_author_photo) {
          ColorMap colorMap = gathering.getDesign().getColors();
          String photoUrl = cursor.getString(columnIndex);
          Drawable placeholderImage = ApiCompatability.getDrawable(getContext(), R.drawable.icon_avatar_placeholder, null).mutate();
          placeholderImage.setColorFilter(colorMap.getColor(ColorMap.TextColor.SECONDARY.colorName), PorterDuff.Mode.SRC_ATOP);
          if (photoUrl != null) {
            ((WebImageView) view).setImageURL(photoUrl, placeholderImage);
          } else {
            ((ImageView) view).setImageDrawable(placeholderImage);
          }
          return true;
        } else if (view.getId() == R.id.comment_created_at) {
          long time = DateFormats.getDateInMillis(cursor.getString(columnIndex), DateFormats.getServerFormat());
          ((TextView) view).setText(time > 0 ? DateFormats.getTimeAgo(time) : null);
          return true;
        }
        return false;
      }
    };
  }

  @Override
  protected void prepareQuery(Bundle arguments, List<String> columns, List<String> where, List<String> selectionArgs, List<String> sortColumn) {
    columns.addAll(Arrays.asList(PROJECTION));
    sortColumn.add("created_at DESC");
  }
}
