/*
 * Serves the speaker rows of one gathering through content URIs, and also lists the events that a
 * given speaker belongs to. The static helpers build the URIs that URI_MATCHER recognizes. The
 * base class is given the matcher and the table name and handles codes 1 and 2. This class takes
 * over only SPEAKER_EVENTS, which it answers by joining events to events_speakers. Every change to
 * speakers also notifies the same gathering's event URI.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class SpeakerProvider extends AbstractProvider {

    /**
     * Match code for the per-speaker events path; it is the only code this class routes away from
     * the base query.
     */
    public static final int SPEAKER_EVENTS = 3;

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SpeakerProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/speakers", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/speakers/#", 2);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/speakers/#/events", SPEAKER_EVENTS);
    }

    public interface Columns extends BaseColumns {

        String BIO = "bio";
        String FULL_NAME = "full_name";
        String JOB_TITLE = "job_title";
        String KIND = "kind";
        String PHOTO_URL = "photo_url";
        /**
         * Computed column: a speaker with a featured_position goes to 'Spotlight', and any other
         * speaker is grouped by the upper-cased first letter of last_name, so "smith" gives "S".
         */
        String GROUP_NAME = "CASE WHEN featured_position IS NULL THEN upper(substr(last_name,1,1)) ELSE 'Spotlight' END AS group_name";
        String SORT_NAME = "sort_name";
        String ORGANIZATION = "organization";
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/speakers");
    }

    public static Uri getContentUri(long gatheringId, long speakerId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), speakerId);
    }

    public static Uri getEventsUri(long gatheringId, long speakerId) {
        return getContentUri(gatheringId, speakerId).buildUpon().appendPath("events").build();
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "speakers";
    }

    @Override
    Cursor query(QueryExecution queryExecution) {
        switch (queryExecution.getUriMatch()) {
            case SPEAKER_EVENTS:
                return querySpeakerEvents(queryExecution);
            default:
                return super.query(queryExecution);
        }
    }

    Cursor querySpeakerEvents(QueryExecution queryExecution) {
        // For .../gatherings/7/speakers/12/events the path segments are [gatherings, 7, speakers,
        // 12, events], so index 3 is the speaker id.
        String speakerId = queryExecution.getUri().getPathSegments().get(3);
        queryExecution.appendFrom("events");
        queryExecution.appendFrom("INNER JOIN events_speakers es ON events._id = es.event_id");
        queryExecution.appendWhere("es.speaker_id = " + speakerId);
        // The database is chosen by the gathering id in the URI, so each gathering's query runs
        // against its own database.
        Cursor cursor = queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
        // Binding the cursor to the request URI lets observers of that URI see later changes.
        cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());
        return cursor;
    }

    @Override
    void notifyChange(int match, Uri uri) {
        super.notifyChange(match, uri);
        // Event URIs are notified too, so cursors on a gathering's events are told to reload after
        // a speaker changes.
        getContentResolver().notifyChange(EventProvider.getContentUri(getGatheringId(uri)), null);
    }
}
