/*
 * Serves the exhibitors of one gathering as a collection URI and a per-exhibitor URI. Most rows
 * are read straight from the exhibitors table. Several entries in ExhibitorColumns are subqueries
 * against locations, favorites and terms that callers put into their projection. When a caller
 * asks for the group-term columns, prepareQuery adds the joins those columns need and groups the
 * result by exhibitor.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class ExhibitorProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.ExhibitorProvider";

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/gatherings/" + gatheringId + "/exhibitors");
    }

    /**
     * Builds the item URI by appending the exhibitor id, for example gathering 4 and exhibitor 12
     * gives .../gatherings/4/exhibitors/12, which URI_MATCHER maps to code 2.
     */
    public static Uri getContentUri(long gatheringId, long exhibitorId) {
        return ContentUris.withAppendedId(getContentUri(gatheringId), exhibitorId);
    }

    @Override
    String getPrimaryTableName() {
        return "exhibitors";
    }

    @Override
    UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    void prepareQuery(QueryExecution queryExecution) {
        super.prepareQuery(queryExecution);
        // The joins are added only when TERM_GROUP_NAME is in the projection, because that
        // projection entry is the only one that names the group_terms alias.
        if (queryExecution.isProjecting(ExhibitorColumns.TERM_GROUP_NAME)) {
            // Each exhibitor linked to several terms would produce one row per term after these
            // left joins. Grouping by exhibitors._id collapses them back to one row per exhibitor,
            // and an exhibitor with no terms still appears with NULL group columns.
            queryExecution.appendLeftOuterJoin("exhibitors_terms", "et", "exhibitors._id = et.exhibitor_id").appendLeftOuterJoin("terms", "group_terms", "et.term_id = group_terms._id").setGroupBy("exhibitors._id");
        }
    }

    /**
     * Projection entries that can be passed to a query. Some are plain columns, others are whole
     * SQL expressions that carry their own AS alias.
     */
    public interface ExhibitorColumns extends BaseColumns {
        /**
         * The name is qualified with the table because the joined terms table also has a name
         * column.
         */
        static final String NAME = "exhibitors.name";
        static final String CONTACT_NAME = "contact_name";
        static final String DESCRIPTION = "description";
        static final String HEADER_IMAGE_URL = "header_image_url";
        static final String HEADER_IMAGE_LINK = "header_image_link";
        static final String SORT_NAME = "sort_name";
        static final String WEBSITE = "website";
        /**
         * Each location subquery takes at most one row, so an exhibitor without a matching
         * location gets NULL instead of losing its row.
         */
        static final String LOCATION_ID = "(SELECT _id FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_id";
        static final String LOCATION_NAME = "(SELECT name FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_name";
        static final String LOCATION_URL = "(SELECT url FROM locations WHERE locations._id = exhibitors.location_id LIMIT 1) AS location_url";
        /**
         * Yields 1 when a favorite row of kind exhibitor exists and has not been removed, and NULL
         * otherwise.
         */
        static final String FAVORITE = "(SELECT 1 FROM favorite_resources fr WHERE fr.entity_id = exhibitors._id AND fr.kind = 'exhibitor' AND fr.removed_at IS NULL) AS favorite";
        static final String SPONSOR_LEVEL_NAME = "sponsor_level_name";
        /**
         * Replaces a missing sponsor level with 99999999, so an ascending sort puts exhibitors
         * with no level after every ranked one.
         */
        static final String SPONSOR_LEVEL = "CASE WHEN sponsor_level IS NULL THEN 99999999 ELSE sponsor_level END AS sponsor_level";
        static final String CHECK_IN_CODE = "check_in_code";
        static final String CHECK_IN_TYPE = "check_in_type";
        /**
         * Gives 1 only when the exhibitor's location has a positive site map id or a non-null
         * address, and NULL otherwise.
         */
        static final String MAPPABLE = "(SELECT 1 FROM locations WHERE locations._id = exhibitors.location_id AND (locations.site_map_id > 0 OR locations.address IS NOT NULL)) AS mappable";
        static final String SEARCH_INDEX = "search_index";
        /**
         * The id is qualified with the table because terms, joined under group_terms, also has an
         * _id.
         */
        static final String _ID = "exhibitors._id";
        /**
         * Joins the names of this exhibitor's terms from displayable categories, in the order
         * their link rows were stored, for example "Food | Drinks". The result is NULL when there
         * are none.
         */
        static final String CATEGORY_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (" +
                "SELECT terms.name AS term_name " +
                "FROM exhibitors_terms " +
                "JOIN terms ON exhibitors_terms.term_id = terms._id " +
                "JOIN categories ON terms.category_id = categories._id " +
                "WHERE categories.displayable = 1 " +
                "AND exhibitors_terms.exhibitor_id = exhibitors._id " +
                "ORDER BY exhibitors_terms.rowid)) AS category_terms";
        /**
         * The same as CATEGORY_TERMS, but filtered on listable categories and returned as
         * listable_category_terms.
         */
        static final String CATEGORY_LIST_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (" +
                "SELECT terms.name AS term_name " +
                "FROM exhibitors_terms " +
                "JOIN terms ON exhibitors_terms.term_id = terms._id " +
                "JOIN categories ON terms.category_id = categories._id " +
                "WHERE categories.listable = 1 " +
                "AND exhibitors_terms.exhibitor_id = exhibitors._id " +
                "ORDER BY exhibitors_terms.rowid)) AS listable_category_terms";
        static final String ICON_URL = "icon_url";
        static final String TELEPHONE = "telephone";
        static final String EMAIL = "email";
        static final String FACEBOOK_USERNAME = "facebook_username";
        static final String TWITTER = "twitter";
        /**
         * This entry expands to two output columns, group_name and group_category_id. It is also
         * the value prepareQuery checks before adding the joins.
         */
        static final String TERM_GROUP_NAME = "group_terms.name AS group_name, group_terms.category_id AS group_category_id";
    }

}
