/*
 * Stores check-ins for a gathering, keyed by resource_id and kind, on top of the shared
 * AbstractProvider routing. Single and bulk inserts first query the check-ins already visible at
 * the same URI and drop any incoming value whose resource_id and kind pair is already stored, so a
 * repeat check-in is not written twice. Deletes pass the caller's selection through
 * addDirtyAtCondition before the base delete runs.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CheckInProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.CheckInProvider";

    private static final int CHECK_INS_LIST = 1;
    private static final int CHECK_INS_ITEM = 2;

    /**
     * '#' matches only numeric segments, so the gathering id and item id must be numbers for a URI
     * to match.
     */
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/check_ins", CHECK_INS_LIST);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/check_ins/#", CHECK_INS_ITEM);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/check_ins");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "check_ins";
    }

    @Override
    long insert(int uriMatch, Uri uri, ContentValues contentValue) {
        // The single value is wrapped in an array so it can share the duplicate filter with
        // bulkInsert; when it is already stored, 0 is returned and the base insert is never
        // called.
        ContentValues[] contentValues = excludeExistingResources(uri, new ContentValues[]{contentValue});
        return contentValues.length > 0 ? super.insert(uriMatch, uri, contentValues[0]) : 0;
    }

    @Override
    int bulkInsert(int uriMatch, Uri uri, ContentValues[] contentValues) {
        contentValues = excludeExistingResources(uri, contentValues);
        // When every value is a duplicate, the base bulkInsert is skipped and 0 is reported as the
        // inserted count.
        return contentValues.length > 0 ? super.bulkInsert(uriMatch, uri, contentValues) : 0;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, addDirtyAtCondition(selection), selectionArgs);
    }

    // Drops the values whose resource_id and kind are already stored
    private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] contentValues) {
        ArrayList<ContentValues> resourceArray = new ArrayList<>();

        // The existing pairs are read back through the content resolver at the same URI, so the
        // query takes this provider's normal query path for that gathering.
        Cursor cursor = getContentResolver()
                .query(uri,
                        new String[] {
                                "resource_id",
                                "kind"
                        },
                        null, null, null);
        while (cursor.moveToNext()) {
            long entityId = cursor.getLong(0);
            String kind = cursor.getString(1);

            // getLong yields 0 for a NULL column, so rows without a positive resource_id or
            // without a kind take no part in matching.
            if (entityId > 0 && kind != null) {
                ContentValues entityResource = new ContentValues(2);
                entityResource.put("resource_id", entityId);
                entityResource.put("kind", kind);
                resourceArray.add(resourceArray.size(), entityResource);
            }
        }
        cursor.close();

        // The copy keeps the same indices as the input, so duplicates can be marked null in place
        // without shifting the values still to be checked.
        ContentValues[] newContentValues = contentValues.clone();

        long currentContentId;
        String currentContentKind;
        for (int values_index = 0; values_index < contentValues.length; values_index++) {
            for (ContentValues value : resourceArray) {
                currentContentId = value.getAsLong("resource_id");
                currentContentKind = value.getAsString("kind");
                // Example: stored (7, "event") drops an incoming (7, "event") but keeps (7,
                // "session"); the comparison unboxes the incoming resource_id, so each value must
                // carry one.
                if (currentContentId == contentValues[values_index].getAsLong("resource_id") &&
                        currentContentKind.equals(contentValues[values_index].getAsString("kind"))) {
                    newContentValues[values_index] = null;
                }
            }
        }

        // Survivors are compacted in their original order; an input of only duplicates returns an
        // empty array.
        List<ContentValues> list = new ArrayList<>();
        for (ContentValues value : newContentValues) {
            if (value != null) {
                list.add(value);
            }
        }

        return list.toArray(new ContentValues[list.size()]);
    }
}
