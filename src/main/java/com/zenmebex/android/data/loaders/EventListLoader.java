/*
 * Supplies the query columns, sort order and row binding for event lists on top of the base
 * loader, which turns prepareQuery output into a CursorLoader and feeds each finished cursor to
 * its adapter. The projection uses correlated subqueries to collapse each event's speakers and
 * listable category terms into single delimited strings, and the view binder later splits and
 * styles those strings. Subclasses still have to supply createAdapter, and they can reuse the
 * public column, view-id and color tables. Clicking a row opens the event screen for that row's
 * id.
 */
package com.zenmebex.android.data.loaders;

import static com.zenmebex.android.data.configuration.ColorMap.TextColor.PRIMARY;
import static com.zenmebex.android.data.configuration.ColorMap.TextColor.SECONDARY;
import static com.zenmebex.android.data.configuration.ColorMap.TextColor.TERTIARY;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.EventActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.ColorMap.TextColor;
import com.zenmebex.android.util.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EventListLoader extends SimpleCursorAdapterLoader {
  /**
   * speaker_names joins each speaker's event_speaker_name in position order with "||", and the
   * binder splits each piece again on a single "|" into name and organization. location_name takes
   * at most one location. listable_category_terms keeps only terms whose category has listable =
   * 1. GROUP_CONCAT gives NULL when no rows match, and a NULL value hides the matching view.
   */
  public static final String[] EVENTS_PROJECTION = {
    "events._id as _id",
    "events.name as name",
    "(SELECT GROUP_CONCAT(event_speaker_name, '||') FROM (SELECT event_speaker_name FROM events_speakers JOIN speakers ON events_speakers.speaker_id = speakers._id WHERE events_speakers.event_id = events._id ORDER BY events_speakers.position)) AS speaker_names",
    "time",
    "(SELECT name FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_name",
    "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM events_terms JOIN terms ON events_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND events_terms.event_id = events._id)) AS listable_category_terms",
  };
  /**
   * Matched to EVENT_VIEW_IDS by position: the column at index i fills the view at index i.
   */
  public static final String[] EVENT_DISPLAY_COLUMNS = {"name", "speaker_names", "time", "location_name", "listable_category_terms"};
  /**
   * Has the same order as EVENT_DISPLAY_COLUMNS but reads day_time instead of time for the third
   * view.
   */
  public static final String[] SPEAKER_EVENT_DISPLAY_COLUMNS = {"name", "speaker_names", "day_time", "location_name", "listable_category_terms"};
  public static final int[] EVENT_VIEW_IDS = {R.id.event_list_name, R.id.event_list_speakers, R.id.event_time, R.id.event_location, R.id.event_list_category_terms};
  /**
   * Maps view ids to theme text roles. The speakers view has no entry because buildSpeakersStyle
   * gives it its colors through spans.
   */
  public static final Map<Integer, TextColor> EVENT_LIST_TEXT_COLORS = new HashMap<Integer, TextColor>();

  static {
    EVENT_LIST_TEXT_COLORS.put(R.id.event_list_name, PRIMARY);
    EVENT_LIST_TEXT_COLORS.put(R.id.event_time, SECONDARY);
    EVENT_LIST_TEXT_COLORS.put(R.id.event_location, TERTIARY);
    EVENT_LIST_TEXT_COLORS.put(R.id.event_list_category_terms, TERTIARY);
  }

  /**
   * Every event list uses the same row layout, and the URI decides which events are queried.
   */
  public EventListLoader(Context context, Uri contentUri) {
    super(context, R.layout.event_list_item, contentUri);
  }

  @Override
  protected void prepareQuery(Bundle arguments, List<String> columns, List<String> where, List<String> selectionArgs, List<String> sortColumn) {
    columns.addAll(Arrays.asList(EVENTS_PROJECTION));
    // This single entry already holds commas. The base class joins entries with ",", so the result
    // is still a valid ORDER BY: start, then end, then name as the tie-breaker.
    sortColumn.add("sort_starts_at ASC, sort_ends_at ASC, name ASC");
  }

  @Override
  protected ViewBinder createViewBinder() {
    return new ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String value = cursor.getString(columnIndex);
        if (view.getId() == R.id.event_list_speakers && setViewVisibility(view, value)) {
          SpannableString speakersString = buildSpeakersStyle(value);
          ((TextView) view).setText(speakersString, BufferType.SPANNABLE);
        } else if (view.getId() == R.id.event_list_category_terms && setViewVisibility(view, value)) {
          ((TextView) view).setText(value);
        } else {
          return false;
        }
        return true;
      }

      // Only null hides the view. An empty string still counts as visible.
      private Boolean setViewVisibility(View view, String value){
        Boolean visible = false;
        if (value != null) {
          view.setVisibility(View.VISIBLE);
          visible = true;
        }else{
          view.setVisibility(View.GONE);
        }
        return visible;
      }

      // Example: "Ana|Acme||Bo" splits into "Ana|Acme" and "Bo". The first becomes a bold name
      // plus a newline, followed by a smaller organization. The second is prefixed by
      // Strings.appendLine and shows only a bold name.
      private SpannableString buildSpeakersStyle(String speakerNamesOrgs) {

        // Requires the context given to the constructor to be the app's Activity type, or this
        // cast fails.
        ColorMap colorMap = ((Activity) getContext()).getGatheringDesign().getColors();
        String[] speakers = speakerNamesOrgs.split("\\|\\|");
        SpannableStringBuilder finalSpeakersString = new SpannableStringBuilder();

        for (int i = 0; i < speakers.length; i++) {
          String[] speakerDetails = speakers[i].split("\\|");
          SpannableStringBuilder speakerLine = new SpannableStringBuilder();
          if (i > 0) {
            Strings.appendLine(speakerLine, "\n", 22);
          }

          // String.split never yields null elements, so the branch depends on whether a second "|"
          // part exists. Any parts after index 1 are ignored.
          if ((speakerDetails[0]) != null && speakerDetails.length > 1 && speakerDetails[1] != null) {
            Spannable speakerName = new SpannableString(speakerDetails[0]+"\n");
            speakerName.setSpan(new ForegroundColorSpan(colorMap.getColor(TextColor.SECONDARY.colorName)), 0, speakerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerName.setSpan(new StyleSpan(Typeface.BOLD), 0, speakerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerName.setSpan(new Strings.DefinedLineHeightSpan(18), 0, speakerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerLine.append(speakerName);
            SpannableString speakerOrg = new SpannableString(speakerDetails[1]);
            speakerOrg.setSpan(new ForegroundColorSpan(colorMap.getColor(TextColor.TERTIARY.colorName)), 0, speakerOrg.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerOrg.setSpan(new RelativeSizeSpan(0.85f), 0, speakerOrg.length(), 0);
            speakerLine.append(speakerOrg);

          } else if ((speakerDetails[0]) != null) {
              Spannable speakerName = new SpannableString(speakerDetails[0]);
            speakerName.setSpan(new StyleSpan(Typeface.BOLD), 0, speakerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerName.setSpan(new ForegroundColorSpan(colorMap.getColor(TextColor.SECONDARY.colorName)), 0, speakerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerName.setSpan(new Strings.DefinedLineHeightSpan(15), 0, speakerName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            speakerLine.append(speakerName);
          }

          finalSpeakersString.append(SpannableString.valueOf(speakerLine));
        }
        return SpannableString.valueOf(finalSpeakersString);
      }
    };
  }

  /**
   * Passes the row id as a long "event_id" extra and starts the activity from the stored context.
   */
  public void onEventClicked(long itemId) {
    Intent eventActivity = new Intent(context, EventActivity.class);
    eventActivity.putExtra("event_id", itemId);
    context.startActivity(eventActivity);
  }

}
