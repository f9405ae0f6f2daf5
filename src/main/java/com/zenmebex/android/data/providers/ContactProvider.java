/*
 * Serves a gathering's contacts, addressed by list, by numeric item id, or by a uuid path segment.
 * Queries on a uuid URI go through queryCollection, and prepareQuery adds an escaped uuid filter
 * for them. Inserts first query the uuids already visible at the same URI and drop any incoming
 * contact whose uuid is already stored. Deletes pass the selection through addDirtyAtCondition.
 * Columns lists the column names and a computed full_name expression, with ALL as a ready-made
 * projection.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.zenmebex.android.data.QueryExecution;

import java.util.ArrayList;
import java.util.List;

public class ContactProvider extends AbstractProvider {
    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.ContactProvider";

    private static final int CONTACT_LIST = 1;
    private static final int CONTACT_ITEM = 2;
    /**
     * Public so other code can compare against this match code.
     */
    public static final int CONTACT_UUID = 3;

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/contacts", CONTACT_LIST);
        // UriMatcher tries child patterns in the order they were added, so an all-digit last
        // segment matches CONTACT_ITEM before the '*' pattern below can see it.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/contacts/#", CONTACT_ITEM);
        // Any non-numeric segment matches here and is treated as a uuid.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/contacts/*", CONTACT_UUID);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/contacts");
    }

    public static Uri getContentUri(long gatheringId, long contactId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), contactId);
    }

    public static Uri getContentUri(long gatheringId, String uuid) {
        // appendEncodedPath adds the uuid without encoding it, so the uuid must already be a valid
        // path segment.
        return getContentUri(gatheringId).buildUpon().appendEncodedPath(uuid)
                .build();
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "contacts";
    }

    @Override
    Cursor query(QueryExecution qe) {
        // A uuid URI is answered as a collection query filtered by uuid in prepareQuery; list and
        // item URIs keep the base behavior.
        switch (qe.getUriMatch()) {
            case CONTACT_UUID:
                return queryCollection(qe);
            default:
                return super.query(qe);
        }
    }

    @Override
    void prepareQuery(QueryExecution queryExecution) {
        super.prepareQuery(queryExecution);
        if (queryExecution.isUriMatch(CONTACT_UUID)) {
            String uuid = queryExecution.getUri().getLastPathSegment();
            // The uuid is quoted with sqlEscapeString before it is placed in the WHERE clause.
            queryExecution.appendWhere(getPrimaryTableName() + ".uuid = " + DatabaseUtils.sqlEscapeString(uuid));
        }
    }

    @Override
    long insert(int uriMatch, Uri uri, ContentValues contentValue) {
        ContentValues[] contentValues = excludeExistingResources(uri, new ContentValues[]{contentValue});
        // A contact whose uuid is already stored is skipped and reported as 0.
        return contentValues.length > 0 ? super.insert(uriMatch, uri, contentValues[0]) : 0;
    }

    @Override
    int bulkInsert(int uriMatch, Uri uri, ContentValues[] contentValues) {
        contentValues = excludeExistingResources(uri, contentValues);
        // Returns 0 without inserting when every contact is a duplicate.
        return contentValues.length > 0 ? super.bulkInsert(uriMatch, uri, contentValues) : 0;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, addDirtyAtCondition(selection), selectionArgs);
    }

    // Drops the values whose uuid is already stored
    private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] contentValues) {
        ArrayList<ContentValues> resourceArray = new ArrayList<>();

        // The stored uuids are read through the resolver at the caller's URI, so a list URI
        // compares against all contacts this provider returns for the gathering.
        Cursor cursor = getContentResolver()
                .query(uri,
                        new String[] {
                                "uuid"
                        },
                        null, null, null);
        String entityPath;
        while (cursor.moveToNext()) {
            entityPath = cursor.getString(0);
            // Rows with a NULL uuid are skipped and so never match anything.
            if (entityPath != null) {
                ContentValues entityResource = new ContentValues(1);
                entityResource.put("uuid", entityPath);
                resourceArray.add(resourceArray.size(), entityResource);
            }
        }
        cursor.close();

        ContentValues[] newContentValues = contentValues.clone();

        String currentContentPath;
        for (int values_index = 0; values_index < contentValues.length; values_index++) {
            for (ContentValues value : resourceArray) {
                currentContentPath = value.getAsString("uuid");
                // Example: stored uuids {"a1", "b2"} drop an incoming contact with uuid "a1"; an
                // incoming contact without a uuid is kept, since equals against null is false.
                if (currentContentPath.equals(contentValues[values_index].getAsString("uuid"))) {
                    newContentValues[values_index] = null;
                }
            }
        }

        List<ContentValues> list = new ArrayList<>();
        // Remaining contacts are collected in their original order.
        for (ContentValues value : newContentValues) {
            if (value != null) {
                list.add(value);
            }
        }

        return list.toArray(new ContentValues[list.size()]);
    }

    public interface Columns extends BaseColumns {
        String ID = "id";
        String UUID = "uuid";
        /**
         * Example: first_name "Ana" with a NULL last_name becomes "Ana " before TRIM and "Ana"
         * after it; both names NULL give an empty string.
         */
        String FULL_NAME = "TRIM(IFNULL(first_name,'') || ' ' || IFNULL(last_name,'')) AS full_name";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String ORGANIZATION = "organization";
        String JOB_TITLE = "job_title";
        String PHONE = "phone";
        String EMAIL = "email";
        String NOTE = "note";
        String COLOR = "color";
        String AVATAR_IMAGE_URL = "avatar_image_url";
        String LOGO_IMAGE_URL = "logo_image_url";
        String USER_CONTACT = "user_contact";
        String PERSON_ID = "person_id";
        String PERSON_KIND = "person_kind";
        String REMOVED_AT = "removed_at";
        String DIRTY_AT = "dirty_at";

        /**
         * A projection that includes the computed full_name expression alongside the plain
         * columns.
         */
        String[] ALL = new String[] {
                ID, _ID, UUID, FULL_NAME, FIRST_NAME, LAST_NAME, ORGANIZATION, JOB_TITLE,
                PHONE, EMAIL, NOTE, COLOR, AVATAR_IMAGE_URL, LOGO_IMAGE_URL, USER_CONTACT,
                PERSON_ID, PERSON_KIND, REMOVED_AT, DIRTY_AT
        };
    }
}
