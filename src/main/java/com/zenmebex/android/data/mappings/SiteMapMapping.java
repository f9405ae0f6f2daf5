/*
 * Maps a site map record to one row for the gathering's site map provider: its name, image URL and
 * hash, map center, zoom settings and tile URL template.
 */
package com.zenmebex.android.data.mappings;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.SiteMapProvider;

import org.osmdroid.util.GeoPoint;

public class SiteMapMapping extends SimpleMapping {
    public SiteMapMapping() {
        super(Record.class);
    }

    @Override
    public Uri getContentUri(Class<? extends IJsonRecord> recordClass, Gathering gathering) {
        // The recordClass argument is not consulted; every record goes to the one site map table
        // for this gathering.
        return SiteMapProvider.getContentUri(gathering.getId());
    }

    public static class Record extends EntityJsonRecord {

        String name;
        String map_image_url;
        String map_image_hash;
        /**
         * An osmdroid GeoPoint, stored in the center column as the text from its toString rather
         * than as separate numbers.
         */
        GeoPoint center;
        /**
         * Primitive ints, unlike the boxed fields elsewhere, so these default to 0 when never
         * assigned and are never stored as null.
         */
        int zoom_start;
        int zoom_levels;
        String tile_url_template;

        @Override
        public ContentValues toContentValues(final Resources resources, Gathering gathering) {
            final ContentValues values = new ContentValues(2);
            values.put("_id", id);
            values.put("name", name);
            values.put("map_image_url", map_image_url);
            values.put("map_image_hash", map_image_hash);
            values.put("center", center.toString());
            values.put("zoom_start", zoom_start);
            values.put("zoom_levels", zoom_levels);
            values.put("tile_url_template", tile_url_template);
            return values;
        }

    }
}
