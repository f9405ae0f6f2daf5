/*
 * Maps a scanned lead JSON record into a row under the gathering's lead URI, storing the scan time
 * twice: once formatted for display and once as received.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.LeadProvider;

public class LeadMapping extends SimpleMapping {

    public LeadMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> clazz, Gathering gathering) {
        return LeadProvider.getContentUri(gathering.getId());
    }

    /**
     * This class is private and non-static, so each instance is tied to an enclosing LeadMapping;
     * it is the class passed to the superclass constructor.
     */
    private class Record extends EntityJsonRecord {
        String lead_code;
        String name;
        String organization;
        String job_title;
        String phone;
        String email;
        /**
         * Boxed Integer, so a missing quality is stored as a null value rather than 0.
         */
        Integer quality;
        String notes;
        String scanned_at;

        @Override
        public ContentValues toContentValues(Resources resources, Gathering gathering) {
            GatheringDateFormatter gatheringDateFormatter = new GatheringDateFormatter(gathering);

            ContentValues contentValues = new ContentValues(3);

            contentValues.put(BaseColumns._ID, id);
            contentValues.put("lead_code", lead_code);
            contentValues.put("name", name);
            contentValues.put("organization", organization);
            contentValues.put("job_title", job_title);
            contentValues.put("phone", phone);
            contentValues.put("email", email);
            contentValues.put("quality", quality);
            contentValues.put("notes", notes);

            // The column named scanned_at receives the formatted display string, and the raw value
            // goes to sort_scanned_at, which is the reverse of CreditAwardMapping, where the raw
            // value keeps its own name.
            String scannedAt = gatheringDateFormatter.format(scanned_at, resources
                    .getString(R.string.month_day_year_hour_minute));
            contentValues.put("scanned_at", scannedAt);
            contentValues.put("sort_scanned_at", scanned_at);

            return contentValues;
        }
    }
}
