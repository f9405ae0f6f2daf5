/*
 * Stores a user's favorites for events and exhibitors in one favorite_resources table, told apart
 * by a kind column. The four URI codes carry that kind. Each operation turns its code into a kind
 * filter or a kind value, then passes the generic code 1 (collection) or 2 (item) to the inherited
 * implementation. Inserts first drop values whose entity_id and kind pair is already stored, so
 * favoriting the same entity twice adds no row. Changes also notify the event, scheduled-event or
 * exhibitor URIs, because those queries read favorite state.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

import java.util.ArrayList;
import java.util.List;

public class FavoriteResourceProvider extends AbstractProvider {

    /**
     * These codes are kept apart from the generic 1 and 2 so that the kind can be recovered from
     * the match before the code is translated.
     */
    public static final int EVENTS_COLLECTION = 3;
    public static final int EVENTS_ITEM = 4;
    public static final int EXHIBITORS_COLLECTION = 5;
    public static final int EXHIBITORS_ITEM = 6;

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.FavoriteResourceProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/favorites/events", EVENTS_COLLECTION);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/favorites/events/#", EVENTS_ITEM);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/favorites/exhibitors", EXHIBITORS_COLLECTION);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/favorites/exhibitors/#", EXHIBITORS_ITEM);
    }

    public static Uri getEventsContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/favorites/events");
    }

    public static Uri getEventsContentUri(long gatheringId, long resourceId) {
        return ContentUris.withAppendedId(getEventsContentUri(gatheringId), resourceId);
    }

    public static Uri getExhibitorsContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/favorites/exhibitors");
    }

    public static Uri getExhibitorsContentUri(long gatheringId, long resourceId) {
        return ContentUris.withAppendedId(getExhibitorsContentUri(gatheringId), resourceId);
    }

    /**
     * Item URIs end with the favorited entity's id, not the row's own _id, so the item id column
     * is entity_id.
     */
    @Override
    String getItemIdColumn() {
        return "entity_id";
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "favorite_resources";
    }

    @Override
    Cursor query(QueryExecution queryExecution) {
        Cursor cursor;

        // Collection reads are limited to one kind here. Item reads go to the inherited query
        // unchanged.
        if (queryExecution.isUriMatch(EVENTS_COLLECTION, EXHIBITORS_COLLECTION)) {
            String kind = queryExecution.isUriMatch(EVENTS_COLLECTION) ? "event" : "exhibitor";
            queryExecution.appendWhere("kind = '" + kind + "'");
            cursor = queryCollection(queryExecution);
        } else {
            cursor = super.query(queryExecution);
        }

        return cursor;
    }

    @Override
    int delete(int uriMatch, Uri uri, String where, String[] selectionArgs) {
        // Collection codes become generic code 1 and item codes become 2. The caller's where is
        // wrapped in parentheses before the kind test, so a caller's OR cannot escape the filter.
        // For example, EVENTS_ITEM with "a OR b" becomes "(a OR b) AND kind = 'event'" with code
        // 2.
        int deleteURIMatch = (uriMatch == EVENTS_COLLECTION || uriMatch == EXHIBITORS_COLLECTION) ? 1 : 2;
        where = where == null ? "" : "(" + where + ") AND ";
        // Any code other than the two event codes is treated as exhibitor.
        String kind = (uriMatch == EVENTS_COLLECTION || uriMatch == EVENTS_ITEM) ? "event" : "exhibitor";
        where += "kind = '" + kind + "'";
        // On top of the kind test, the where also passes through addDirtyAtCondition before the
        // inherited delete runs.
        return super.delete(deleteURIMatch, uri, addDirtyAtCondition(where), selectionArgs);
    }

    @Override
    int update(int uriMatch, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // Uses the same code translation and kind filter as delete, but without the
        // addDirtyAtCondition step.
        int updateURIMatch = (uriMatch == EVENTS_COLLECTION || uriMatch == EXHIBITORS_COLLECTION) ? 1 : 2;
        where = where == null ? "" : "(" + where + ") AND ";
        String kind = (uriMatch == EVENTS_COLLECTION || uriMatch == EVENTS_ITEM) ? "event" : "exhibitor";
        where += "kind = '" + kind + "'";
        return super.update(updateURIMatch, uri, values, where, selectionArgs);
    }

    @Override
    int bulkInsert(int uriMatch, Uri uri, ContentValues[] values) {
        int insertURIMatch;
        final String kind;

        // Bulk inserts are accepted only on the two collection URIs. The kind is chosen here and
        // stamped onto every value before the duplicate check, because that check compares kinds.
        switch (uriMatch) {
            case EVENTS_COLLECTION:
                kind = "event";
                insertURIMatch = 1;
                break;
            case EXHIBITORS_COLLECTION:
                kind = "exhibitor";
                insertURIMatch = 1;
                break;
            // Item URIs cannot be bulk inserted and are rejected with this exception.
            default:
                throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
        }

        for (ContentValues value : values) {
            value.put("kind", kind);
        }

        ContentValues[] filtered = excludeExistingResources(uri, values);

        // When every value is already stored, nothing reaches the inherited insert and the count
        // is 0.
        if (filtered.length > 0) {
            return super.bulkInsert(insertURIMatch, uri, filtered);
        } else {
            return 0;
        }
    }

    @Override
    long insert(int uriMatch, Uri uri, ContentValues values) {
        // Only collection codes set the kind. A value sent to an item URI keeps whatever kind it
        // already carries.
        if (uriMatch == EVENTS_COLLECTION) {
            values.put("kind", "event");
        } else if (uriMatch == EXHIBITORS_COLLECTION) {
            values.put("kind", "exhibitor");
        }

        // The single value is wrapped in an array so it can share the duplicate filter with
        // bulkInsert.
        ContentValues[] filtered = excludeExistingResources(uri, new ContentValues[]{values});
        long rowId;

        if (filtered.length > 0) {
            rowId = super.insert(1, uri, filtered[0]);
        } else {
            // 0 is returned in place of a row id when the favorite already exists, so callers get
            // no new row.
            rowId = 0L;
        }

        return rowId;
    }

    @Override
    void notifyChange(int uriMatch, Uri uri) {
        super.notifyChange(uriMatch, uri);
        // Event favorites change both the event and scheduled-event lists of the gathering.
        // Exhibitor favorites change the exhibitor list, whose FAVORITE column reads this table.
        switch (uriMatch) {
            case EVENTS_COLLECTION:
            case EVENTS_ITEM:
                long gatheringId = getGatheringId(uri);
                getContentResolver().notifyChange(EventProvider.getContentUri(gatheringId), null);
                getContentResolver().notifyChange(ScheduledEventProvider.getContentUri(gatheringId), null);
                break;
            // The exhibitor collection case falls through to the item case on purpose, so both
            // notify ExhibitorProvider.
            case EXHIBITORS_COLLECTION:

            case EXHIBITORS_ITEM:
                getContentResolver().notifyChange(ExhibitorProvider.getContentUri(getGatheringId(uri)), null);
        }
    }

    /**
     * Returns the given values minus any whose entity_id and kind pair already exists in the
     * table, keeping the input order. For example, with (12, event) stored, an input of [(12,
     * event), (15, event)] returns only (15, event).
     */
    private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] values) {
        ArrayList<ContentValues> resourceArray = new ArrayList<>();
        long entityId;
        String entityKind;

        // Reads every entity_id and kind pair in the gathering's table with no filter, so the cost
        // grows with the total number of favorites.
        Cursor cursor = getDatabase(getGatheringId(uri)).query(getPrimaryTableName(), new String[]{"entity_id", "kind"}, null, null, null, null, null);

        while (cursor.moveToNext()) {
            entityId = cursor.getLong(0);
            entityKind = cursor.getString(1);
            // Rows with a non-positive entity id or a null kind are left out and never count as a
            // match.
            if (entityId > 0 && entityKind != null) {
                ContentValues cv = new ContentValues(2);
                cv.put("entity_id", entityId);
                cv.put("kind", entityKind);
                resourceArray.add(resourceArray.size(), cv);
            }
        }

        cursor.close();
        // Matches are marked by nulling slots in a copy of the array, so the caller's array is not
        // changed.
        ContentValues[] cv = values.clone();

        for (int i = 0; i < values.length; i++) {
            for (ContentValues resource : resourceArray) {
                entityId = resource.getAsLong("entity_id");
                entityKind = resource.getAsString("kind");

                // An input is dropped only when both the id and the kind are equal. Event 12 and
                // exhibitor 12 are different favorites.
                if (entityId == values[i].getAsLong("entity_id") && entityKind.equals(values[i].getAsString("kind"))) {
                    cv[i] = null;
                }
            }
        }

        // This pass compacts the copy by skipping the nulled slots.
        List<ContentValues> list = new ArrayList<>();

        for (ContentValues contentValue : cv) {
            if (contentValue != null) {
                list.add(contentValue);
            }
        }

        return list.toArray(new ContentValues[list.size()]);
    }

    public interface Columns extends BaseColumns {
        static final String ENTITY_ID = "entity_id";
    }

}
