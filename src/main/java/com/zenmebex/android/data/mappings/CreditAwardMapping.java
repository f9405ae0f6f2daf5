/*
 * Maps a credit award JSON record to a row under the gathering's credit-award URI, keeping the raw
 * award time and adding a display string formatted for that gathering.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.CreditAwardProvider;

public class CreditAwardMapping extends SimpleMapping {

    public CreditAwardMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return CreditAwardProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {
        String label;
        String amount;
        /**
         * Unlike the boxed ids, this primitive long cannot hold null; when left unset it defaults
         * to 0, and 0 is what gets stored.
         */
        long event_id;
        String event_name;
        String awarded_at;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(gathering);

            ContentValues contentValues = new ContentValues(7);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("label", label);
            contentValues.put("amount", amount);
            contentValues.put("event_id", event_id);
            contentValues.put("event_name", event_name);
            // awarded_at keeps the raw string, while display_awarded_at holds the same value
            // formatted with the localized month-day-year-hour-minute pattern from resources, so
            // the row stores both the source value and its formatted form.
            contentValues.put("awarded_at", awarded_at);

            String awardedAt = gatheringDateFormatter.format(awarded_at, resources
                    .getString(R.string.month_day_year_hour_minute));
            contentValues.put("display_awarded_at", awardedAt);

            return contentValues;
        }
    }
}
