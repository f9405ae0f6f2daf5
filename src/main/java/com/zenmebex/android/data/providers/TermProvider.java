/*
 * Serves a gathering's terms. prepareQuery sets the FROM clause itself without calling the base
 * version, and it joins categories only when a category column is projected or the selection
 * mentions resource_types. Every change is also sent to the attendee, member, event and exhibitor
 * URIs of the same gathering.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class TermProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.TermProvider";
    private final static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/terms", 1);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/terms");
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "terms";
    }

    @Override
    void prepareQuery(QueryExecution queryExecution) {
        // No super.prepareQuery call is made here, so this line is the whole FROM clause for
        // terms.
        queryExecution.appendFrom(getPrimaryTableName());

        // Without one of these columns or resource_types in the selection, the categories join is
        // skipped and the query reads terms alone.
        if (queryExecution.isProjecting(Columns.CATEGORY_NAME, Columns.CATEGORY_ID, Columns.CATEGORY_RESOURCE_TYPES) || queryExecution.isSelecting("resource_types")) {
            queryExecution.appendJoin("categories", "terms.category_id = categories._id");
        }

    }

    @Override
    void notifyChange(int match, Uri uri) {
        super.notifyChange(match, uri);
        // The gathering id is read once from the URI and reused for all four notifications below.
        long gatheringId = getGatheringId(uri);
        getContentResolver().notifyChange(AttendeeProvider.getContentUri(gatheringId), null);
        getContentResolver().notifyChange(MemberProvider.getContentUri(gatheringId), null);
        getContentResolver().notifyChange(EventProvider.getContentUri(gatheringId), null);
        getContentResolver().notifyChange(ExhibitorProvider.getContentUri(gatheringId), null);
    }

    public interface Columns extends BaseColumns {

        /**
         * An aggregate column: projecting it gives a count of the matching rows.
         */
        String _COUNT = "COUNT(*) AS _count";
        String _ID = "terms._id";
        String NAME = "terms.name";
        String CATEGORY_ID = "categories._id AS category_id";
        String CATEGORY_NAME = "categories.name AS category_name";
        /**
         * Projecting this column, or naming resource_types in the selection, triggers the
         * categories join.
         */
        String CATEGORY_RESOURCE_TYPES = "resource_types";

    }
}
