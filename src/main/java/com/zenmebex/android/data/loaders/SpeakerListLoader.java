/*
 * A concrete loader for speaker lists. It builds an adapter that applies the gathering's theme
 * text colors before each row is bound, and a binder that hides columns whose value is null.
 * prepareQuery adds a substring filter on search_index when a "query" argument is present, and it
 * sets no sort order. The projection also computes a group_name for every row. Clicking a row
 * opens the speaker screen for that row's id.
 */
package com.zenmebex.android.data.loaders;

import static com.zenmebex.android.data.configuration.ColorMap.TextColor.PRIMARY;
import static com.zenmebex.android.data.configuration.ColorMap.TextColor.SECONDARY;
import static com.zenmebex.android.data.configuration.ColorMap.TextColor.TERTIARY;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.SpeakerActivity;
import com.zenmebex.android.data.configuration.ColorMap.TextColor;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.WebImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeakerListLoader extends SimpleCursorAdapterLoader {
  /**
   * group_name is "Spotlight" when featured_position is set. Otherwise it is the upper-cased first
   * letter of last_name, e.g. "smith" gives "S".
   */
  public static final String[] SPEAKERS_PROJECTION = {
    BaseColumns._ID, "kind", "full_name", "CASE WHEN featured_position IS NULL THEN upper(substr(last_name,1,1)) ELSE 'Spotlight' END AS group_name", "organization", "job_title", "photo_url"
  };
  /**
   * Paired with SPEAKER_VIEW_IDS by index. photo_url feeds the image view.
   */
  public static final String[] SPEAKER_DISPLAY_COLUMNS = {"kind", "full_name", "organization", "job_title", "photo_url"};
  public static final int[] SPEAKER_VIEW_IDS = {R.id.speaker_kind, R.id.speaker_name, R.id.speaker_organization, R.id.speaker_job_title, R.id.speaker_image};
  public static final Map<Integer, TextColor> SPEAKER_LIST_TEXT_COLORS = new HashMap<Integer, TextColor>();

  static {
    SPEAKER_LIST_TEXT_COLORS.put(R.id.speaker_kind, TERTIARY);
    SPEAKER_LIST_TEXT_COLORS.put(R.id.speaker_name, PRIMARY);
    SPEAKER_LIST_TEXT_COLORS.put(R.id.speaker_organization, SECONDARY);
    SPEAKER_LIST_TEXT_COLORS.put(R.id.speaker_job_title, TERTIARY);
  }

  /**
   * Read lazily in bindView, because it is still unset while the base constructor runs
   * createAdapter.
   */
  final Gathering gathering;

  public SpeakerListLoader(Context context, Gathering gathering, Uri speakersUri) {
    super(context, R.layout.speaker_list_item, speakersUri);
    this.gathering = gathering;
  }

  @Override
  protected SimpleCursorAdapter createAdapter(Context context, int itemLayout) {
    // Passes the same layout the constructor gives the base class. The adapter starts with no
    // cursor until onLoadFinished swaps one in.
    return new StaticListView.SimpleCursorAdapter(context, R.layout.speaker_list_item, null, SPEAKER_DISPLAY_COLUMNS, SPEAKER_VIEW_IDS, 0) {
      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        // Colors are applied before super.bindView, which then fills in the values.
        UI.setTextColors(gathering.getDesign().getColors(), view, SPEAKER_LIST_TEXT_COLORS);
        super.bindView(view, context, cursor);
      }
    };
  }

  @Override
  protected void prepareQuery(Bundle arguments, List<String> columns, List<String> where, List<String> selectionArgs, List<String> sortColumn) {
    // The query matches as a substring through LIKE, so any "%" or "_" typed by the user also acts
    // as a wildcard.
    String query = arguments.getString("query");
    if (!TextUtils.isEmpty(query)) {
      where.add("search_index LIKE ?");
      selectionArgs.add("%" + query + "%");
    }
    columns.addAll(Arrays.asList(SPEAKERS_PROJECTION));
  }

  @Override
  protected ViewBinder createViewBinder() {
    return new ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean viewBound = false;
        String value = cursor.getString(columnIndex);

        // A null photo URL hides the image, and the binder returns false for it.
        if (view.getId() == R.id.speaker_image && setViewVisibility(view, value)) {
          ((WebImageView) view).setImageURL(value);
          viewBound = true;
        } else if (view instanceof TextView && setViewVisibility(view, value)) {
          ((TextView) view).setText(value);
          viewBound = true;
        }

        return viewBound;
      }

      // Only null hides the view. An empty string stays visible.
      private Boolean setViewVisibility(View view, String value) {
        Boolean visible = true;

        if (value != null) {
          view.setVisibility(View.VISIBLE);
        } else {
          visible = false;
          view.setVisibility(View.GONE);
        }

        return visible;
      }
    };
  }

  /**
   * Passes the row id as a long "speaker_id" extra and starts the activity from the stored
   * context.
   */
  public void onSpeakerClicked(long itemId) {
    Intent speaker = new Intent(context, SpeakerActivity.class);
    speaker.putExtra("speaker_id", itemId);
    context.startActivity(speaker);
  }
}
