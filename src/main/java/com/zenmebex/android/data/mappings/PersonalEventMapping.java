/*
 * Maps a personal event record to one row for the gathering's personal event provider. The raw
 * start and end strings are kept as they are. A GatheringDateFormatter, built once per row from
 * the gathering, derives the day and time columns from resource patterns and the sort columns from
 * a fixed pattern.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.PersonalEventProvider;

public class PersonalEventMapping extends SimpleMapping {
    public PersonalEventMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        return PersonalEventProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        /**
         * Stored as given in the uuid column, next to the numeric id in _id.
         */
        String uuid;
        String name;
        String start_date;
        String end_date;
        String description;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(gathering);
            final ContentValues values = new ContentValues(9);
            values.put("_id", id);
            values.put("uuid", uuid);
            values.put("name", name);
            values.put("starts_at", start_date);
            values.put("ends_at", end_date);
            values.put("description", description);
            String timeStr = buildTime(gatheringDateFormatter, resources);
            values.put("time", timeStr);
            // The day column comes from the start date only, even when the event has an end date.
            String dayStr = gatheringDateFormatter.format(start_date, resources.getString(R.string.weekday_month_day));
            values.put("day", dayStr);
            // The zero-padded, year-first pattern makes string order match time order for sorting.
            values.put("sort_starts_at", gatheringDateFormatter.format(start_date, "yyyy-MM-dd-HH:mm"));
            // With no end date, sort_ends_at is left out of the row instead of being stored as
            // null.
            if (end_date != null) {
                values.put("sort_ends_at", gatheringDateFormatter.format(end_date, "yyyy-MM-dd-HH:mm"));
            }
            return values;
        }

        /**
         * Gives the start time alone, or "start - end" when end_date is set, both using the
         * hour_minute resource pattern. No day is included, so an end on a later day shows only
         * its hour and minute.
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


    }

}
