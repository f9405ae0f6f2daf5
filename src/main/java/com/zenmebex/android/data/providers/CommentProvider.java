/*
 * Serves the comments attached to one entity within a gathering, addressed as
 * gatherings/{id}/comments/{plural resource}/{entity id}. Queries and deletes both turn the
 * resource segment into a singular kind and filter the comments table on that kind and on
 * resource_id. Deletes go straight to the gathering's database with that filter ANDed with the
 * caller's selection, and any other URI is rejected.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.QueryExecution;

public class CommentProvider extends AbstractProvider {
    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.CommentProvider";

    private static final int COMMENTS_LIST = 1;

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Path segments are gatherings, id, comments, resource name, entity id; the code below
        // reads the resource name at index 3 and the entity id as the last segment.
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/comments/*/#", COMMENTS_LIST);
    }

    /**
     * Example: (5, "events", 12) builds .../gatherings/5/comments/events/12.
     */
    public static Uri getContentUri(long gatheringId, String resourceName, long entityId) {
        Uri.Builder builder = Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/comments").buildUpon().appendPath(resourceName);
        return ContentUris.appendId(builder, entityId).build();
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    String getPrimaryTableName() {
        return "comments";
    }

    @Override
    void prepareQuery(QueryExecution queryExecution) {
        super.prepareQuery(queryExecution);
        switch (queryExecution.getUriMatch()) {
            case COMMENTS_LIST:
                String entityId = queryExecution.getUri().getLastPathSegment();
                // The resource path segment is plural; the stored kind is singular
                String singularName = queryExecution.getUri().getPathSegments().get(3);
                // Only the final character is removed, so "events" becomes "event"; a resource
                // name with another plural ending would not map this way.
                singularName = singularName.substring(0, singularName.length() - 1);
                // The kind is quoted with sqlEscapeString; the entity id is known to be numeric
                // from the '#' match and is compared as a quoted literal.
                queryExecution.appendWhere(getPrimaryTableName() + ".kind = " + DatabaseUtils.sqlEscapeString(singularName));
                queryExecution.appendWhere(getPrimaryTableName() + ".resource_id = '" + entityId + "'");
                break;
        }
    }

    @Override
    int delete(int uriMatch, Uri uri, String selection, String[] selectionArgs) {
        // The same kind and resource_id filter used by prepareQuery is rebuilt here, and the
        // caller's selection is wrapped in parentheses so any OR inside it cannot widen the
        // delete.
        switch (uriMatch) {
            case COMMENTS_LIST:
                String entityId = uri.getLastPathSegment();
                String singularName = uri.getPathSegments().get(3);
                singularName = singularName.substring(0, singularName.length() - 1);
                String selectionPrefix = getPrimaryTableName() + ".kind = " + DatabaseUtils.sqlEscapeString(singularName);
                selectionPrefix += " AND " + getPrimaryTableName() + ".resource_id = '" + entityId + "'";
                if (!TextUtils.isEmpty(selection)) {
                    selectionPrefix += " AND (" + selection + ")";
                }
                // This writes directly to the gathering's database without calling the base
                // delete.
                return getDatabase(getGatheringId(uri)).delete(getPrimaryTableName(), selectionPrefix, selectionArgs);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
