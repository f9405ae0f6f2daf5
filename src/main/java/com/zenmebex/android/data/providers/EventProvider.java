/*
 * Serves a gathering's events, each event by id, and the speakers of one event. Speaker URIs skip
 * the normal query path: they join speakers to events_speakers, filter on the event id taken from
 * the path, order by position and register the speakers URI for change notification. Event queries
 * start from the events table and add left joins to surveys or survey responses only when a
 * projected column needs them. Columns holds qualified names and correlated subqueries for
 * favorites, speakers, category terms and location data.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class EventProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.EventProvider";

    private static final int EVENTS_LIST = 1;
    private static final int EVENTS_ITEM = 2;
    /**
     * Public so callers can check for the speakers match code.
     */
    public static final int EVENT_SPEAKERS = 3;

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/events", EVENTS_LIST);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/events/#", EVENTS_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/events/#/speakers", EVENT_SPEAKERS);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/events");
    }

    public static Uri getContentUri(long gatheringId, long eventId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), eventId);
    }

    /**
     * Example: (5, 12) gives .../gatherings/5/events/12/speakers, which matches EVENT_SPEAKERS.
     */
    public static Uri getSpeakersUri(long gatheringId, long eventId) {
        return getContentUri(gatheringId, eventId).buildUpon().appendPath("speakers").build();
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "events";
    }

    @Override Cursor query(QueryExecution queryExecution) {
        // Speaker URIs are handled entirely here, so prepareQuery below is not applied to them.
        switch (queryExecution.getUriMatch()) {
            case EVENT_SPEAKERS:
                return queryEventSpeakers(queryExecution);
            default:
                return super.query(queryExecution);
        }
    }

    Cursor queryEventSpeakers(QueryExecution queryExecution) {
        // Segments are gatherings, 5, events, 12, speakers, so index 3 is the event id, which is
        // numeric from the '#' match.
        String eventId = queryExecution.getUri().getPathSegments().get(3);
        queryExecution.appendFrom("speakers");
        queryExecution.appendFrom("INNER JOIN events_speakers es ON speakers._id = es.speaker_id");
        queryExecution.appendWhere("es.event_id = " + eventId);
        // Sorts by each speaker's position within the event.
        queryExecution.setSortOrder("es.position");

        Cursor cursor = queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
        // Observers are registered on the speakers URI, not the event URI.
        cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());
        return cursor;
    }

    @Override void prepareQuery(QueryExecution queryExecution) {
        // The base prepareQuery is not called; the FROM clause is built here.
        queryExecution.appendFrom(getPrimaryTableName());
        // A left outer join keeps events that have no survey, which then get a NULL survey_name.
        if (queryExecution.isProjecting(Columns.SURVEY_NAME)) {
            queryExecution.appendLeftOuterJoin(
                    "surveys",
                    "events.survey_id = surveys._id"
            );
        }
        // This join is needed because SURVEY_COMPLETED reads event_survey_responses.event_id.
        if (queryExecution.isProjecting(Columns.SURVEY_COMPLETED)) {
            queryExecution.appendLeftOuterJoin(
                    "event_survey_responses",
                    "events._id = event_survey_responses.event_id"
            );
        }
    }

    /**
     * Only the speakers URI gets a custom directory MIME type; other matches use the base type.
     */
    @Override String getType(int match, Uri uri) {
        switch(match) {
            case EVENT_SPEAKERS:
                return "vnd.android.cursor.dir/vnd.zenmebex.speakers";
            default:
                return super.getType(match, uri);
        }
    }

    public interface Columns extends BaseColumns {
        /**
         * Qualified with events because the survey joins bring in tables with their own _id and
         * name columns.
         */
        String _ID = "events._id as _id";
        String NAME = "events.name as name";
        String DESCRIPTION = "description";
        /**
         * Yields 1 when the event has a favorite record that is not removed, and NULL otherwise.
         */
        String FAVORITE = "(SELECT 1 FROM favorite_resources fr WHERE fr.entity_id = events._id AND fr.kind = 'event' AND fr.removed_at IS NULL) AS favorite";
        String DAY = "day";
        String STARTS_AT = "starts_at";
        String ENDS_AT = "ends_at";
        String TIME = "time";
        String DAY_TIME = "day_time";
        String SEARCH_INDEX = "search_index";
        /**
         * Speaker names are ordered by position and joined with '||'.
         */
        String SPEAKER_NAMES = "(SELECT GROUP_CONCAT(event_speaker_name, '||') FROM (SELECT event_speaker_name FROM events_speakers JOIN speakers ON events_speakers.speaker_id = speakers._id WHERE events_speakers.event_id = events._id ORDER BY events_speakers.position)) AS speaker_names";
        /**
         * Terms appear only from categories marked displayable, joined with ' | '.
         */
        String CATEGORY_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM events_terms JOIN terms ON events_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.displayable = 1 AND events_terms.event_id = events._id)) AS category_terms";
        /**
         * Same as CATEGORY_TERMS but filtered on listable categories, returned as
         * listable_category_terms.
         */
        String CATEGORY_LIST_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM events_terms JOIN terms ON events_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND events_terms.event_id = events._id)) AS listable_category_terms";
        String CHECK_IN_CODE = "check_in_code";
        String CHECK_IN_TYPE = "check_in_type";
        String CHECK_IN_STARTS_AT = "check_in_starts_at";
        String CHECK_IN_ENDS_AT = "check_in_ends_at";
        String CAPACITY_CONSTRAINED = "capacity_constrained";
        String APPROXIMATED = "approximated";
        String BREAKOUT = "breakout";
        String HEADER_IMAGE_URL = "header_image_url";
        String HEADER_IMAGE_LINK = "header_image_link";
        String POLL_NAME = "poll_name";
        String POLL_LINK = "poll_link";
        String LOCATION_ID = "(SELECT _id FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_id";
        String LOCATION_NAME = "(SELECT name FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_name";
        String LOCATION_URL = "(SELECT url FROM locations WHERE locations._id = events.location_id LIMIT 1) AS location_url";
        /**
         * Yields 1 when the event's location has a site map or an address, and NULL otherwise.
         */
        String MAPPABLE = "(SELECT 1 FROM locations WHERE locations._id = events.location_id AND (locations.site_map_id > 0 OR locations.address IS NOT NULL)) AS mappable";
        String SURVEY_NAME = "surveys.name as survey_name";
        /**
         * Yields 1 when a survey response row is joined for the event, and NULL otherwise.
         */
        String SURVEY_COMPLETED = "CASE WHEN event_survey_responses.event_id IS NOT NULL THEN 1 END AS survey_completed";
        String SORT_ENDS_AT = "sort_ends_at";
        String SORT_STARTS_AT = "sort_starts_at";
        String CREDITS = "credits";
        String SURVEY_ID = "events.survey_id";
    }

}
