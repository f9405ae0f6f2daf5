/*
 * Maps an event JSON record and its three child lists (category terms, speakers and links) to rows
 * under separate gathering-scoped URIs. getAssociatedRecordClasses names the child classes and
 * getContentUri picks a URI for each class. Record.getAssociatedRecords stamps each child with the
 * event id, and each speaker also with its list position, before returning the lists keyed by
 * class, so it must run before the children's toContentValues. Record.toContentValues also derives
 * formatted time and day strings, sortable start and end keys, and a space-joined search index.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zenmebex.android.R;
import com.zenmebex.android.data.IMapping;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.data.providers.EventLinkProvider;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.data.providers.EventSpeakerProvider;
import com.zenmebex.android.data.providers.EventTermProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventMapping implements IMapping {
    public Class<? extends IJsonRecord> getRecordClass() {
        return Record.class;
    }

    /**
     * The same three classes are the keys of the map returned by Record.getAssociatedRecords.
     */
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        return new Class[]{EventTerm.class, EventSpeaker.class, EventLink.class};
    }

    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        long gatheringId = gathering.getId();

        // Classes are compared by identity, and any class not listed here, including Record, falls
        // through to the event URI.
        if (EventTerm.class == clazz) {
            return EventTermProvider.getContentUri(gatheringId);
        } else if (EventSpeaker.class == clazz) {
            return EventSpeakerProvider.getContentUri(gatheringId);
        } else if (EventLink.class == clazz) {
            return EventLinkProvider.getContentUri(gatheringId);
        } else {
            return EventProvider.getContentUri(gatheringId);
        }
    }

    /**
     * eventId is assigned from the parent event by Record.getAssociatedRecords and written under
     * event_id.
     */
    public static class EventLink extends EntityJsonRecord {
        Long eventId;
        String name;
        String url;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(4);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("event_id", eventId);
            contentValues.put("name", name);
            contentValues.put("url", url);

            return contentValues;
        }
    }

    /**
     * Join row between an event and a speaker: the inherited id is the speaker id, and position is
     * the speaker's index in the parent's list. position is transient, so default serialization
     * skips it, and it is set only by getAssociatedRecords.
     */
    public static class EventSpeaker extends AssociativeJsonRecord {
        Long eventId;

        transient int position;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(3);

            contentValues.put("speaker_id", id);
            contentValues.put("event_id", eventId);
            contentValues.put("position", position);

            return contentValues;
        }
    }

    /**
     * Join row between an event and a category term; the inherited id is the term id, so unlike
     * EventLink no _ID column is written.
     */
    public static class EventTerm extends AssociativeJsonRecord {
        Long eventId;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            ContentValues contentValues = new ContentValues(2);

            contentValues.put("term_id", id);
            contentValues.put("event_id", eventId);

            return contentValues;
        }
    }

    public static class Record implements IJsonRecord {

        Long id;
        Long container_id;
        Long location_id;
        Boolean approximated;
        Boolean breakout;
        Boolean capacity_constrained;
        Long survey_id;
        String check_in_code;
        String check_in_type;
        String check_in_starts_at;
        String check_in_ends_at;
        String name;
        String event_type;
        String start_date;
        String end_date;
        String description;
        Image header_image;
        String credits;
        String poll_name;
        String poll_link;

        Integer position;

        List<EventTerm> category_terms;
        List<EventSpeaker> speakers;
        List<EventLink> links;

        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            // The formatter is built from the gathering passed in, and every formatted column
            // below goes through it.
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(gathering);

            List<String> searchIndexItems = new ArrayList<String>();
            ContentValues contentValues = new ContentValues(25);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("container_id", container_id);
            contentValues.put("location_id", location_id);
            contentValues.put("approximated", approximated);
            contentValues.put("breakout", breakout);
            contentValues.put("capacity_constrained", capacity_constrained);
            contentValues.put("survey_id", survey_id);
            // The header image columns are omitted, not set to null, when there is no image.
            if (header_image != null) {
                contentValues.put("header_image_url", header_image.getUrl());
                contentValues.put("header_image_link", header_image.getLink());
            }
            contentValues.put("name", name);
            contentValues.put("event_type", event_type);
            contentValues.put("starts_at", start_date);
            contentValues.put("ends_at", end_date);

            // The search index collects the name, the time range and the day string in that order,
            // and they are joined with single spaces at the end.
            searchIndexItems.add(name);

            final String time = buildTime(gatheringDateFormatter, resources);
            contentValues.put("time", time);
            searchIndexItems.add(time);

            final String day = gatheringDateFormatter.format(start_date, resources
                    .getString(R.string.weekday_month_day));
            contentValues.put("day", day);
            searchIndexItems.add(day);

            // day_time combines the weekday date and both times in one string, and it is not added
            // to the search index.
            contentValues.put("day_time", buildDayTime(gatheringDateFormatter, resources));

            contentValues.put("check_in_code", check_in_code);
            contentValues.put("check_in_type", check_in_type);
            contentValues.put("check_in_starts_at", check_in_starts_at);
            contentValues.put("check_in_ends_at", check_in_ends_at);
            contentValues.put("description", description);
            contentValues.put("credits", credits);
            contentValues.put("poll_name", poll_name);
            contentValues.put("poll_link", poll_link);
            contentValues.put("position", position);

            // The fixed pattern yyyy-MM-dd-HH:mm has zero-padded fields from largest to smallest
            // unit, so comparing these strings as text orders them by time; sort_ends_at is
            // omitted when there is no end date.
            contentValues.put("sort_starts_at", gatheringDateFormatter.format(start_date, "yyyy-MM-dd-HH:mm"));
            if (end_date != null) {
                contentValues.put("sort_ends_at", gatheringDateFormatter.format(end_date, "yyyy-MM-dd-HH:mm"));
            }
            contentValues.put("search_index", TextUtils.join(" ", searchIndexItems));

            return contentValues;
        }

        /**
         * Returns the start formatted with the localized hour-minute pattern, then a spaced hyphen
         * and the end time when end_date is present; with no end date the result is the start time
         * alone.
         */
        String buildTime(GatheringDateFormatter gatheringDateFormatter, Resources resources) {
            StringBuilder dateString = new StringBuilder();
            dateString.append(gatheringDateFormatter.format(start_date, resources.getString(R.string.hour_minute)));

            if (end_date != null) {
                dateString.append(" - ");
                dateString.append(gatheringDateFormatter.format(end_date, resources.getString(R.string.hour_minute)));
            }

            return dateString.toString();
        }

        /**
         * Same shape as buildTime, but the start uses the weekday-month-day-hour-minute pattern
         * while the end keeps only hour-minute, giving one date followed by a time range.
         */
        String buildDayTime(GatheringDateFormatter gatheringDateFormatter, Resources resources) {
            StringBuilder dateString = new StringBuilder();
            dateString.append(gatheringDateFormatter.format(start_date, resources
                    .getString(R.string.weekday_month_day_hour_minute)));

            if (end_date != null) {
                dateString.append(" - ");
                dateString.append(gatheringDateFormatter.format(end_date, resources.getString(R.string.hour_minute)));
            }

            return dateString.toString();
        }

        /**
         * Mutates the children before returning them: each term and link gets the event id, and
         * each speaker gets the event id and its index from indexOf. The three lists are returned
         * as given, keyed by child class, and all three must be non-null for the loops to run.
         */
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            for (EventTerm eventTerm : category_terms) {
                eventTerm.eventId = id;
            }

            for (EventSpeaker speaker : speakers) {
                speaker.eventId = id;
                speaker.position = speakers.indexOf(speaker);
            }

            for (EventLink link : links) {
                link.eventId = id;
            }

            Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> retVal =
                new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            retVal.put(EventTerm.class, category_terms);
            retVal.put(EventSpeaker.class, speakers);
            retVal.put(EventLink.class, links);
            return retVal;
        }
    }
}
