/*
 * Builds a read-only schedule for a gathering that combines, in one cursor, events the user
 * favorited or was assigned, the user's personal events that are not removed, and all meetings.
 * queryCollection starts from the events table and derives a projection for each of the other two
 * sources by rewriting the requested columns one by one, then runs a UNION of the three queries
 * against the gathering's database. The cursor watches the request URI, which
 * PersonalEventProvider notifies when it changes.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.zenmebex.android.data.QueryExecution;
import com.zenmebex.android.data.UnionQueryExecution;

import java.util.ArrayList;
import java.util.List;

public class ScheduledEventProvider extends AbstractProvider {

  /**
   * Overrides three names from EventProvider.Columns; KIND is itself a SQL expression that yields
   * the literal 'event' for rows from the events table.
   */
  public interface Columns extends EventProvider.Columns  {
    String _ID = "_id";
    String NAME = "name";
    String KIND = "'event' as kind";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.ScheduledEventProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/scheduled_events", 1);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/scheduled_events");
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    // There is no primary table; queryCollection sets every FROM clause itself.
    return null;
  }

  @Override
  Cursor queryCollection(QueryExecution queryExecution) {
    queryExecution.appendFrom("events");

    // favorited events or events assigned to the user
    String selection = "events._id IN (SELECT entity_id FROM favorite_resources WHERE kind = 'event' AND removed_at IS NULL)"
        + " OR events._id IN (SELECT event_id FROM assigned_events)";

    // A favorite counts only while its removed_at is NULL, whereas rows in assigned_events count
    // with no such condition.
    queryExecution.appendWhere(selection);

    List<String> personalEventsProjection = new ArrayList<>();
    List<String> meetingsProjection = new ArrayList<>();

    // Each requested item adds exactly one entry to each derived list, so all three SELECTs keep
    // the column count and order that the UNION needs. Items are recognised by exact text, so a
    // column written any other way is copied unchanged into both lists.
    for (String item : queryExecution.getProjection()) {
      if (item.equals("events._id as _id")) {
        personalEventsProjection.add("_id");
        meetingsProjection.add("_id");
      } else if (item.equals("'event' as kind")) {
        personalEventsProjection.add("'personal_event' as kind");
        meetingsProjection.add("'meeting' as kind");
      } else if (item.equals("events.name as name")) {
        personalEventsProjection.add("name");
        meetingsProjection.add("name");
      } else if (item.equals("approximated")) {
        personalEventsProjection.add("NULL as approximated");
        meetingsProjection.add("NULL as approximated");
      } else if (item.equals("(SELECT GROUP_CONCAT(event_speaker_name, '||') FROM (SELECT event_speaker_name FROM events_speakers JOIN speakers ON events_speakers.speaker_id = speakers._id WHERE events_speakers.event_id = events._id ORDER BY events_speakers.position)) AS speaker_names")) {
        personalEventsProjection.add("NULL as speaker_names");
        meetingsProjection.add("NULL as speaker_names");
      } else if (item.equals("(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM events_terms JOIN terms ON events_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.displayable = 1 AND events_terms.event_id = events._id)) AS category_terms")) {
        personalEventsProjection.add("NULL as category_terms");
        meetingsProjection.add("NULL as category_terms");
      } else if (item.equals("(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM events_terms JOIN terms ON events_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND events_terms.event_id = events._id)) AS listable_category_terms")) {
        personalEventsProjection.add("NULL as listable_category_terms");
        meetingsProjection.add("NULL as listable_category_terms");
      } else if (item.equals("(SELECT name FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_name")) {
        personalEventsProjection.add("NULL as location_name");
        meetingsProjection.add("(SELECT name FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_name");
      } else {
        personalEventsProjection.add(item);
        meetingsProjection.add(item);
      }
    }

    // Each union part is built from the events query plus its own projection; personal events get
    // a removed_at IS NULL filter, and meetings get none.
    QueryExecution personalEventsUnion = new UnionQueryExecution(queryExecution, personalEventsProjection.toArray(new String[personalEventsProjection.size()]));
    personalEventsUnion.appendFrom("personal_events");
    personalEventsUnion.appendWhere("removed_at IS NULL");

    QueryExecution meetingsUnion = new UnionQueryExecution(queryExecution, meetingsProjection.toArray(new String[meetingsProjection.size()]));
    meetingsUnion.appendFrom("meetings");

    Cursor cursor = queryExecution.unionQuery(getDatabase(getGatheringId(queryExecution.getUri())), personalEventsUnion.buildQuery(), meetingsUnion.buildQuery());
    cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());

    return cursor;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] valuesarray) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
