/*
 * Serves the locations of one gathering by collection and by numeric id. Because event and
 * exhibitor queries read location data, every change here is also announced on the event and
 * exhibitor list URIs of the same gathering. The Columns interface names the plain table columns.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class LocationProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.LocationProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/locations", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/locations/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/locations");
    }

    /**
     * Appends the id, for example gathering 1 and location 8 gives .../gatherings/1/locations/8,
     * which is match code 2.
     */
    public static Uri getContentUri(long gatheringId, long id) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), id);
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "locations";
    }

    @Override
    void notifyChange(int uriMatch, Uri uri) {
        super.notifyChange(uriMatch, uri);
        getContentResolver().notifyChange(EventProvider.getContentUri(getGatheringId(uri)), null);
        // Exhibitor rows embed location id, name, URL and the mappable flag through subqueries, so
        // they go stale whenever a location changes.
        getContentResolver().notifyChange(ExhibitorProvider.getContentUri(getGatheringId(uri)), null);
    }

    /**
     * The names are unqualified, so they are suited to queries on the locations table alone.
     */
    public interface Columns extends BaseColumns {
        static final String NAME = "name";
        static final String ADDRESS = "address";
        static final String URL = "url";
        static final String SITE_MAP_ID = "site_map_id";
        static final String LATITUDE = "latitude";
        static final String LONGITUDE = "longitude";
    }

}
