/*
 * Serves a gathering's meetings from the meetings table through the base provider, with one added
 * route. For a meeting's participants URI, query runs four separate queries, one for each
 * participant kind (attendee, exhibitor, speaker, member). Each joins meetings_participants to
 * that kind's own table and is ordered by position. The four cursors are merged into a single
 * SortCursor keyed on position. Every change notification is also sent to the gathering's
 * scheduled-events URI.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;
import com.zenmebex.android.util.SortCursor;

public class MeetingProvider extends AbstractProvider {

  /**
   * Projection strings for callers. Each LOCATION_* entry is a correlated subquery on locations
   * keyed by meetings.location_id, so the locations table needs no join.
   */
  public interface Columns extends BaseColumns {
    String NAME = "meetings.name";
    String DAY_TIME = "day_time";
    String DESCRIPTION = "description";
    String LOCATION_ID = "(SELECT _id FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_id";
    String LOCATION_NAME = "(SELECT name FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_name";
    String LOCATION_URL = "(SELECT url FROM locations WHERE locations._id = meetings.location_id LIMIT 1) AS location_url";
    /**
     * Gives 1 when the meeting's location has site_map_id above 0 or a non-null address. It gives
     * NULL when there is no such location row, because the subquery then returns nothing.
     */
    String MAPPABLE = "(SELECT 1 FROM locations WHERE locations._id = meetings.location_id AND (locations.site_map_id > 0 OR locations.address IS NOT NULL)) AS mappable";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MeetingProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Match code that query checks to route a request to queryMeetingParticipants instead of the
   * base query.
   */
  public static final int MEETING_PARTICIPANTS = 3;

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/meetings", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/meetings/#", 2);
    // The segments are gatherings, the gathering id, meetings, the meeting id and participants, so
    // index 3 holds the meeting id.
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/meetings/#/participants", MEETING_PARTICIPANTS);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/meetings");
  }

  public static Uri getContentUri(long gatheringId, long id) {
    return ContentUris.withAppendedId(getContentUri(gatheringId), id);
  }

  public static Uri getParticipantsContentUri(long gatheringId, long meetingId) {
    return getContentUri(gatheringId, meetingId).buildUpon().appendPath("participants").build();
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "meetings";
  }

  @Override
  Cursor query(QueryExecution queryExecution) {
    if (queryExecution.getUriMatch() == MEETING_PARTICIPANTS) {
      return queryMeetingParticipants(queryExecution);
    }
    return super.query(queryExecution);
  }

  Cursor queryMeetingParticipants(QueryExecution queryExecution) {
    Uri uri = queryExecution.getUri();
    // For .../gatherings/5/meetings/9/participants the segments are [gatherings, 5, meetings, 9,
    // participants], so get(3) returns "9". The id stays a string because it is bound as a
    // selection argument.
    String id = uri.getPathSegments().get(3);
    Cursor[] cursors = {
        queryAttendeeParticipants(uri, id),
        queryExhibitorParticipants(uri, id),
        querySpeakerParticipants(uri, id),
        queryMemberParticipants(uri, id)
    };
    // Every sub-cursor is already ordered by position, and the merged cursor is keyed on that same
    // column.
    SortCursor cursor = new SortCursor(cursors, "position");
    // Registers the participants URI as the notification URI, so observers of this URI are told
    // when it changes.
    cursor.setNotificationUri(getContentResolver(), uri);
    return cursor;
  }

  Cursor queryAttendeeParticipants(Uri uri, String meetingId) {
    // Selects every column from meetings_participants joined to attendees on participant_id,
    // keeping only attendee rows of this meeting. The database is picked by the gathering id in
    // the URI.
    QueryExecution queryExecution = new QueryExecution(uri, MEETING_PARTICIPANTS, new String[] { "*" }, "meetings_participants.participant_kind = 'attendee' AND meetings_participants.meeting_id = ?", new String[] { meetingId }, "position");
    queryExecution.appendFrom("meetings_participants");
    queryExecution.appendJoin("attendees", "meetings_participants.participant_id = attendees._id");
    return queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
  }

  private Cursor queryExhibitorParticipants(Uri uri, String meetingId) {
    // Same shape as the attendee query, but joins exhibitors and adds the exhibitor's location
    // name through a subquery on exhibitors.location_id.
    QueryExecution queryExecution = new QueryExecution(uri, MEETING_PARTICIPANTS, new String[] {
      "*",
      "(SELECT name FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_name"
    }, "meetings_participants.participant_kind = 'exhibitor' AND meetings_participants.meeting_id = ?", new String[] { meetingId }, "position");
    queryExecution.appendFrom("meetings_participants");
    queryExecution.appendJoin("exhibitors", "meetings_participants.participant_id = exhibitors._id");
    return queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
  }

  private Cursor querySpeakerParticipants(Uri uri, String meetingId) {
    QueryExecution queryExecution = new QueryExecution(uri, MEETING_PARTICIPANTS, new String[] { "*" }, "meetings_participants.participant_kind = 'speaker' AND meetings_participants.meeting_id = ?", new String[] { meetingId }, "position");
    queryExecution.appendFrom("meetings_participants");
    queryExecution.appendJoin("speakers", "meetings_participants.participant_id = speakers._id");
    return queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
  }

  private Cursor queryMemberParticipants(Uri uri, String meetingId) {
    QueryExecution queryExecution = new QueryExecution(uri, MEETING_PARTICIPANTS, new String[] { "*" }, "meetings_participants.participant_kind = 'member' AND meetings_participants.meeting_id = ?", new String[] { meetingId }, "position");
    queryExecution.appendFrom("meetings_participants");
    queryExecution.appendJoin("members", "meetings_participants.participant_id = members._id");
    return queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
  }

  @Override
  void notifyChange(int match, Uri uri) {
    super.notifyChange(match, uri);
    // After the base notification, the scheduled-events collection of the same gathering is also
    // notified, so its observers refresh when meetings change.
    getContentResolver().notifyChange(ScheduledEventProvider.getContentUri(getGatheringId(uri)), null);
  }
}
