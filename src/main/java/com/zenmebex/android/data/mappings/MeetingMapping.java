/*
 * Maps a meeting record, together with its list of participants, onto two provider tables for a
 * gathering. The meeting row keeps the raw start and end strings. It adds display text from
 * GatheringDateFormatter using resource format patterns, plus fixed-pattern sort keys.
 * getAssociatedRecords stamps each participant with the meeting's id. getContentUri routes
 * MeetingParticipant rows to the participant provider and everything else to the meeting provider,
 * both keyed by the gathering id.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MeetingParticipantProvider;
import com.zenmebex.android.data.providers.MeetingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingMapping extends SimpleMapping {
    public MeetingMapping() {
        super(Record.class);
    }

    @Override
    public Class<? extends IJsonRecord>[] getAssociatedRecordClasses() {
        // Lists MeetingParticipant as the one associated record class; getContentUri below gives
        // that class its own URI.
        return new Class[] { MeetingParticipant.class };
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        // Any class other than MeetingParticipant, including Record itself, falls to the meeting
        // provider.
        return MeetingParticipant.class.equals(recordClass) ? MeetingParticipantProvider.getContentUri(gathering.getId()) : MeetingProvider.getContentUri(gathering.getId());
    }

    /**
     * One participant of a meeting. The inherited id holds the participant's id, and meetingId is
     * set by Record.getAssociatedRecords before this row is built.
     */
    public static class MeetingParticipant extends AssociativeJsonRecord {

        Long meetingId;
        String kind;
        String role;
        Integer position;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            final ContentValues values = new ContentValues(5);
            // The inherited id becomes participant_id, not _id; this row links a participant to
            // meeting_id rather than carrying an id column of its own.
            values.put("participant_id", id);
            values.put("participant_kind", kind);
            values.put("meeting_id", meetingId);
            values.put("role", role);
            values.put("position", position);
            return values;
        }

    }

    public static class Record extends EntityJsonRecord {

        Long location_id;
        String name;
        /**
         * Kept as raw strings; they are stored unchanged in starts_at and ends_at and are also
         * passed to GatheringDateFormatter for the derived columns.
         */
        String start_date;
        String end_date;
        String description;
        List<MeetingParticipant> participants;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            // One formatter built from the gathering serves every derived date column of this row.
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(gathering);
            final ContentValues values = new ContentValues(10);
            values.put("_id", id);
            values.put("location_id", location_id);
            values.put("name", name);
            values.put("starts_at", start_date);
            values.put("ends_at", end_date);
            // The day, time and day_time columns take their patterns from string resources, while
            // the sort columns below use a fixed pattern that does not depend on resources.
            values.put("day", gatheringDateFormatter.format(start_date, resources.getString(R.string.weekday_month_day)));
            values.put("time", buildTime(gatheringDateFormatter, resources));
            values.put("day_time", buildDayTime(gatheringDateFormatter, resources));
            values.put("description", description);
            // The zero-padded, year-first pattern makes comparing these strings give the same
            // order as comparing the times.
            values.put("sort_starts_at", gatheringDateFormatter.format(start_date, "yyyy-MM-dd-HH:mm"));
            // Without an end date, sort_ends_at is left out of the row instead of being stored as
            // null.
            if (end_date != null) {
                values.put("sort_ends_at", gatheringDateFormatter.format(end_date, "yyyy-MM-dd-HH:mm"));
            }
            return values;
        }

        /**
         * Gives the start time alone, or start and end joined by " - " when end_date is set; both
         * use the hour_minute resource pattern.
         */
        String buildTime(GatheringDateFormatter gatheringDateFormatter, Resources resources) {
            StringBuilder builder = new StringBuilder();
            builder.append(gatheringDateFormatter.format(start_date, resources.getString(R.string.hour_minute)));
            if (end_date != null) {
                builder.append(" - ");
                builder.append(gatheringDateFormatter.format(end_date, resources.getString(R.string.hour_minute)));
            }
            return builder.toString();
        }

        /**
         * Like buildTime, but the start uses the weekday_month_day_hour_minute pattern while the
         * end uses hour_minute only, so no day appears after the dash.
         */
        String buildDayTime(GatheringDateFormatter gatheringDateFormatter, Resources resources) {
            StringBuilder builder = new StringBuilder();
            builder.append(gatheringDateFormatter.format(start_date, resources.getString(R.string.weekday_month_day_hour_minute)));
            if (end_date != null) {
                builder.append(" - ");
                builder.append(gatheringDateFormatter.format(end_date, resources.getString(R.string.hour_minute)));
            }
            return builder.toString();
        }

        @Override
        public Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> getAssociatedRecords() {
            // Links each participant to this meeting before they are saved. A missing list is
            // treated as empty.
            if (participants == null) {
                participants = new ArrayList<MeetingParticipant>();
            }
            for (MeetingParticipant p : participants) {
                // Overwrites each participant's meetingId with this meeting's id, so the
                // participant rows built afterwards carry the right meeting_id.
                p.meetingId = id;
            }
            // The map holds one entry, keyed by the same class that getAssociatedRecordClasses
            // lists.
            Map<Class<? extends IJsonRecord>, List<? extends IJsonRecord>> map = new HashMap<Class<? extends IJsonRecord>, List<? extends IJsonRecord>>();
            map.put(MeetingParticipant.class, participants);
            return map;
        }
    }


}
