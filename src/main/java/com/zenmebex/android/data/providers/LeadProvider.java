/*
 * Serves a gathering's leads by collection, by numeric id, or by a lead code string in the URI.
 * Lead-code reads are routed to queryItem, which filters on lead_code instead of _id. Lead-code
 * updates are turned into collection updates with an extra lead_code parameter. Every delete has
 * its where passed through addDirtyAtCondition before the inherited delete.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.zenmebex.android.data.QueryExecution;
import com.zenmebex.android.util.ArrayUtils;

public class LeadProvider extends AbstractProvider {

    public static final int LEAD_CODE = 3;

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.LeadProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/leads", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/leads/#", 2);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/leads/code/*", LEAD_CODE);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/leads");
    }

    public static Uri getContentUri(long gatheringId, long id) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), id);
    }

    public static Uri getContentUri(long gatheringId, String leadCode) {
        Uri base = getContentUri(gatheringId);
        return base.buildUpon().appendPath("code").appendEncodedPath(Uri.encode(leadCode)).build();
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "leads";
    }

    @Override
    Cursor query(QueryExecution queryExecution) {
        Cursor cursor;

        // Only LEAD_CODE needs its own route. Numeric item and collection codes use the inherited
        // dispatch.
        switch (queryExecution.getUriMatch()) {
            case LEAD_CODE:
                cursor = queryItem(queryExecution);
                break;

            default:
                cursor = super.query(queryExecution);
        }

        return cursor;
    }

    @Override
    Cursor queryItem(QueryExecution queryExecution) {
        String tableName = getPrimaryTableName();
        String itemWhere;
        String id;

        // prepareQuery runs before the where is added, so any shared setup it applies comes first.
        prepareQuery(queryExecution);

        if (queryExecution.isUriMatch(LEAD_CODE)) {
            // getLastPathSegment returns the decoded segment, so the lookup uses the original code
            // text.
            id = queryExecution.getUri().getLastPathSegment();
            // The lead code is free text, so it is quoted and escaped with sqlEscapeString before
            // it goes into the SQL.
            itemWhere = tableName + ".lead_code = " + DatabaseUtils.sqlEscapeString(id);
        } else {
            id = queryExecution.getUri().getLastPathSegment();
            // Reached for the numeric item route, whose last segment the # pattern guarantees is
            // digits.
            itemWhere = tableName + "._id = " + id;
        }

        queryExecution.appendWhere(itemWhere);

        SQLiteDatabase db = getDatabase(getGatheringId(queryExecution.getUri()));
        Cursor cursor = queryExecution.query(db);
        // Observers of this cursor listen on the exact request URI, including a code URI.
        cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());
        return cursor;
    }

    @Override
    int update(int uriMatch, Uri uri, ContentValues values, String where, String[] whereArgs) {
        String args[];
        // A code update is sent to the inherited update as a collection update (code 1), narrowed
        // by lead_code. Other codes pass through unchanged.
        int updateURIMatch = uriMatch == LEAD_CODE ? 1 : uriMatch;

        if (uriMatch == LEAD_CODE) {
            where = where == null ? "" : "(" + where + ") AND ";
            where += "lead_code = ?";
            // The lead_code placeholder is the last one in the where, so the URI's code has to be
            // the last argument, after any arguments the caller passed.
            if (whereArgs == null) {
                args = new String[]{uri.getLastPathSegment()};
            } else {
                args = ArrayUtils.append(whereArgs, uri.getLastPathSegment());
            }
        } else {
            args = whereArgs;
        }

        return super.update(updateURIMatch, uri, values, where, args);
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] selectionArgs) {
        // Applies to every delete URI, including by-code URIs, since the inherited public delete
        // does the matching.
        String delWhere = addDirtyAtCondition(where);
        return super.delete(uri, delWhere, selectionArgs);
    }

}
