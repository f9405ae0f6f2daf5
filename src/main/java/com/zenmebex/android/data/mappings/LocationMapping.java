/*
 * Turns a location record into one row of content values for the gathering's location provider. It
 * joins the separate street, city, state and zip fields into a single address text. The mapping
 * hands out Record as its record class and picks the provider URI from the gathering id. Record
 * then fills the row, calling buildAddress for the address column.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.LocationProvider;

import java.util.List;

public class LocationMapping extends SimpleMapping {
    public LocationMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        // Every record class of this mapping goes to the same location table, scoped by the
        // gathering id; the recordClass argument is not consulted.
        return LocationProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String name;
        String street;
        String city;
        String state;
        String zip;
        String url;
        Integer site_map_id;
        /**
         * Read as latitude at index 0 and longitude at index 1.
         */
        List<Double> coordinates;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            final ContentValues values = new ContentValues(7);
            values.put("_id", id);
            values.put("site_map_id", site_map_id);
            values.put("name", name);
            values.put("address", buildAddress());
            values.put("url", url);

            // With no coordinates, the latitude and longitude columns are left out of the row
            // entirely rather than stored as null.
            if (coordinates != null){
                values.put("latitude", coordinates.get(0));
                values.put("longitude", coordinates.get(1));
            }
            return values;
        }

        /**
         * Returns null when all four parts are empty (TextUtils.isEmpty counts null as empty), so
         * the column stores null rather than an empty string. Otherwise street forms the first
         * line and city, state and zip the second. For example, street "1 Main St", city
         * "Springfield", state "IL" and zip "62701" give "1 Main St\nSpringfield, IL 62701".
         */
        String buildAddress() {
            boolean hasAny = !TextUtils.isEmpty(street) || !TextUtils.isEmpty(city) ||
                    !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip);
            if (!hasAny) return null;

            boolean hasLine2 = !TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip);
            StringBuilder result = new StringBuilder();
            if (!TextUtils.isEmpty(street)) result.append(street);
            // The line break is added only when a street was written and a second line follows, so
            // a lone street or a lone second line has no stray newline.
            if (result.length() > 0 && hasLine2) result.append("\n");
            if (hasLine2) {
                if (!TextUtils.isEmpty(city)) {
                    result.append(city);
                }

                // The comma follows the city only when state or zip comes after it; a city alone
                // gets none. With no city, the second line starts with the space written before
                // state or zip, e.g. state "IL" alone yields " IL".
                if (!TextUtils.isEmpty(city) && (!TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip))) {
                    result.append(",");
                }
                if (!TextUtils.isEmpty(state)) {
                    result.append(" "); result.append(state);
                }
                if (!TextUtils.isEmpty(zip)) {
                    result.append(" "); result.append(zip);
                }
            }
            return result.toString();
        }


    }

}
