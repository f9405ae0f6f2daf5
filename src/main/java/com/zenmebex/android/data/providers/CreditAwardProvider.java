/*
 * Reads credit awards for a gathering from the credit_awards table. The query setup uses only that
 * table and groups rows by event_id whenever the summed amount column is projected, so each event
 * yields one row with its total. Columns holds plain names plus SQL expressions for the sum, a
 * packed list of amount and label pairs, and the event's day.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class CreditAwardProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.CreditAwardProvider";

    private static final int CREDIT_AWARDS_LIST = 1;
    private static final int CREDIT_AWARDS_ITEM = 2;

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/credit_awards", CREDIT_AWARDS_LIST);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/credit_awards/#", CREDIT_AWARDS_ITEM);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/credit_awards");
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override void prepareQuery(QueryExecution queryExecution) {
        // The base prepareQuery is not called, so this FROM clause and the optional GROUP BY are
        // the whole setup.
        queryExecution.appendFrom(getPrimaryTableName());
        if (queryExecution.isProjecting(CreditAwardProvider.Columns.AMOUNT_SUM)) {
            queryExecution.setGroupBy(CreditAwardProvider.Columns.EVENT_ID);
        }
    }

    @Override String getPrimaryTableName() {
        return "credit_awards";
    }

    public interface Columns extends BaseColumns {
        String EVENT_ID = "event_id";
        String AMOUNT = "amount";
        /**
         * Amounts are cast to float before summing, so stored values "1.5" and "2" total 3.5.
         */
        String AMOUNT_SUM = "SUM(CAST(" + AMOUNT + " AS float)) AS amount_sum";
        String LABEL = "label";
        String AWARDED_AT = "awarded_at";
        String DISPLAY_AWARDED_AT = "display_awarded_at";
        /**
         * Each amount is joined to its label with '|' and the pairs with '||', for example
         * "2|Ethics||1|Safety".
         */
        String CREDIT_TYPES = "(SELECT GROUP_CONCAT(" + AMOUNT + " || '|' || " + LABEL + ", '||')) AS credit_types";
        /**
         * Looks up the day of the award's event by event_id, or NULL when no event matches.
         */
        String EVENT_DAY = "(SELECT day FROM events WHERE events._id = credit_awards.event_id LIMIT 1) AS event_day";
        String EVENT_NAME = "event_name";
    }
}
