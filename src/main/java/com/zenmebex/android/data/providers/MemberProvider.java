/*
 * Serves a gathering's members from the members table through the base provider. Columns holds
 * projection strings, some of them subqueries that join a member's terms into one text value. When
 * a caller projects TERM_GROUP_NAME, prepareQuery adds outer joins to the member's terms and
 * groups the result by member, so each member comes out as one row.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenmebex.android.data.QueryExecution;

public class MemberProvider extends AbstractProvider {

  public interface Columns extends BaseColumns {
    /**
     * Prefixed with the table name because prepareQuery can join terms as group_terms, and that
     * table also has an _id column.
     */
    String _ID = "members._id";
    String FULL_NAME = "full_name";
    String ORGANIZATION = "organization";
    String JOB_TITLE = "job_title";
    String SORT_NAME = "sort_name";
    String PHOTO_URL = "image_url";
    String ORGANIZATION_GROUP_NAME = "organization AS group_name";
    /**
     * Both this and ORGANIZATION_GROUP_NAME are aliased as group_name. This one reads the name and
     * category from the group_terms join, which prepareQuery adds only when this exact string is
     * projected.
     */
    String TERM_GROUP_NAME = "group_terms.name AS group_name, group_terms.category_id AS group_category_id";
    /**
     * Joins with ' | ' the names of the member's terms whose category has displayable = 1, so
     * terms A and B give "A | B". With no such term, GROUP_CONCAT gives NULL.
     */
    String CATEGORY_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM members_terms JOIN terms ON members_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.displayable = 1 AND members_terms.member_id = members._id)) AS category_terms";
    /**
     * Same as CATEGORY_TERMS but keeps categories with listable = 1 and aliases the result as
     * listable_category_terms.
     */
    String CATEGORY_LIST_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM members_terms JOIN terms ON members_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND members_terms.member_id = members._id)) AS listable_category_terms";
    String RECEIVES_MESSAGES = "receives_messages";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MemberProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/members", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/members/#", 2);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/members");
  }

  public static Uri getContentUri(long gatheringId, long memberId) {
    return ContentUris.withAppendedId(getContentUri(gatheringId), memberId);
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "members";
  }

  @Override
  void prepareQuery(QueryExecution queryExecution) {
    super.prepareQuery(queryExecution);
    // The outer joins keep members who have no term; those members get a NULL group_name. Grouping
    // by members._id collapses a member with several terms back to a single row.
    if (queryExecution.isProjecting(Columns.TERM_GROUP_NAME)) {
      queryExecution
        .appendLeftOuterJoin("members_terms", "at", "members._id = at.member_id")
        .appendLeftOuterJoin("terms", "group_terms", "at.term_id = group_terms._id")
        .setGroupBy("members._id");
    }
  }
}
