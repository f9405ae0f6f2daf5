/*
 * Serves a gathering's attendees table under several URI shapes: plain attendees, exhibitor
 * attendees, leaderboard attendees and message recipients. Writes and MIME types remap the extra
 * match codes to the base COLLECTION or ITEM codes. Reads for those codes reuse the base
 * collection and item paths, with filters and joins added in prepareQuery. Some Columns constants
 * are whole SQL expressions, and projecting two of them by their exact string is what triggers
 * joins and GROUP BY. Deletes split rows by whether exhibitor_id is null.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zenmebex.android.data.QueryExecution;

/*
 * Deals with attendees and exhibitors
 *
 */
public class AttendeeProvider extends AbstractProvider {

  /**
   * Projection strings. Several are complete expressions with AS aliases, so they must be
   * projected verbatim.
   */
  public static interface Columns extends BaseColumns {
    /**
     * Table-qualified because the badge and term joins bring in other _id columns. This is also
     * the GROUP BY key.
     */
    public static final String _ID = "attendees._id";
    public static final String RECEIVES_MESSAGES = "receives_messages";
    /**
     * Two output columns in one string. It relies on the group_terms alias, which prepareQuery
     * joins when this exact string is projected.
     */
    public static final String TERM_GROUP_NAME = "group_terms.name AS group_name, group_terms.category_id AS group_category_id";
    /**
     * A correlated subquery that joins the row's terms in displayable categories into one string,
     * in attendees_terms rowid order. For example, terms "Alumni" then "Finance" give "Alumni |
     * Finance", and no such terms give NULL.
     */
    public static final String CATEGORY_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM ("
      + "SELECT terms.name AS term_name FROM attendees_terms "
      + "JOIN terms ON attendees_terms.term_id = terms._id "
      + "JOIN categories ON terms.category_id = categories._id "
      + "WHERE categories.displayable = 1 "
      + "AND attendees_terms.attendee_id = attendees._id "
      + "ORDER BY attendees_terms.rowid)) AS category_terms";
    /**
     * Same construction as CATEGORY_TERMS, but it keeps only categories flagged listable.
     */
    public static final String CATEGORY_LIST_TERMS = "(SELECT GROUP_CONCAT(term_name, ' | ') FROM ("
      + "SELECT terms.name AS term_name FROM attendees_terms "
      + "JOIN terms ON attendees_terms.term_id = terms._id "
      + "JOIN categories ON terms.category_id = categories._id "
      + "WHERE categories.listable = 1 "
      + "AND attendees_terms.attendee_id = attendees._id "
      + "ORDER BY attendees_terms.rowid)) AS listable_category_terms";
    public static final String FULL_NAME = "full_name";
    public static final String LAST_NAME = "last_name";
    public static final String JOB_TITLE = "job_title";
    public static final String ORGANIZATION = "organization";
    public static final String SORT_NAME = "sort_name";
    public static final String ORGANIZATION_GROUP_NAME = "organization AS group_name";
    public static final String PHOTO_URL = "photo_url";
    public static final String AVATAR_PHOTO_URL = "avatar_image_url";
    /**
     * Counts rows of alias ba, which exists only when BADGE_IMAGE_URLS is also projected, since
     * that is the only case in which prepareQuery joins badge_awards as ba.
     */
    public static final String BADGE_COUNT = "COUNT(ba._id) AS badge_count";
    /**
     * Space-separated image URLs of the attendee's awarded badges, highest badge id first. The
     * subquery is tied to attendees._id and does not depend on the outer joins.
     */
    public static final String BADGE_IMAGE_URLS =
        "(SELECT GROUP_CONCAT(badge_image_url, ' ') FROM (" +
            "SELECT badges.image_url AS badge_image_url " +
            "FROM badge_awards " +
            "INNER JOIN badges ON badge_awards.badge_id = badges._id " +
            "WHERE attendees._id = badge_awards.attendee_id ORDER BY badges._id DESC)) AS badge_image_urls";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.AttendeeProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  /**
   * Start above the base codes 1 and 2 so the two sets never collide.
   */
  static final int EXHIBITOR_COLLECTION = 3;
  static final int LEADERBOARD_COLLECTION = 4;
  static final int RECIPIENT_COLLECTION = 5;
  static final int RECIPIENT_ITEM = 6;

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees", COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees/#", ITEM);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/exhibitors/attendees", EXHIBITOR_COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/leaderboard/attendees", LEADERBOARD_COLLECTION);
    // "recipients" is not numeric, so it cannot also match the "#" in gatherings/#/attendees/#.
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees/recipients", RECIPIENT_COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees/recipients/#", RECIPIENT_ITEM);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/attendees");
  }

  public static Uri getContentUri(long gatheringId, long attendeeId) {
    return ContentUris.withAppendedId(AttendeeProvider.getContentUri(gatheringId), attendeeId);
  }

  public static Uri getExhibitorAttendeesUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/exhibitors/attendees");
  }

  public static Uri getLeaderboardAttendeesUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/leaderboard/attendees");
  }

  public static Uri getRecipientAttendeesUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/attendees/recipients");
  }

  public static Uri getRecipientAttendeeUri(long gatheringId, long attendeeId) {
    return ContentUris.withAppendedId(AttendeeProvider.getRecipientAttendeesUri(gatheringId), attendeeId);
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }

  @Override
  Cursor query(QueryExecution queryExecution) {
    // These codes go straight to queryCollection, skipping the base switch that would reject them.
    // Their filters come from prepareQuery.
    if(queryExecution.isUriMatch(EXHIBITOR_COLLECTION, LEADERBOARD_COLLECTION, RECIPIENT_COLLECTION)) {
      return queryCollection(queryExecution);
    } else if(queryExecution.isUriMatch(RECIPIENT_ITEM)) {
      // The recipient item is read like ITEM, by the last path segment, and gains the
      // receives_messages filter.
      return queryItem(queryExecution);
    } else {
      return super.query(queryExecution);
    }
  }

  @Override
  int bulkInsert(int uriMatch, Uri uri, ContentValues[] values) {
    // Exhibitor attendees are written to the same attendees table, so the code is remapped for the
    // base check. Notification still uses the original URI.
    return uriMatch == EXHIBITOR_COLLECTION
      ? super.bulkInsert(COLLECTION, uri, values)
      : super.bulkInsert(uriMatch, uri, values);
  }

  @Override
  long insert(int uriMatch, Uri uri, ContentValues contentValues) {
    // Same remapping as bulkInsert: an exhibitor insert is a plain insert into attendees.
    return uriMatch == EXHIBITOR_COLLECTION
      ? super.insert(COLLECTION, uri, contentValues)
      : super.insert(uriMatch, uri, contentValues);
  }

  @Override
  int delete(int uriMatch, Uri uri, String selection, String[] selectionArgs) {
    if(uriMatch == ITEM || uriMatch == RECIPIENT_ITEM) {
      // The caller's selection is replaced, so only a non-exhibitor row with that id is removed.
      // For example, .../attendees/7 gives "_id = 7 AND (exhibitor_id IS NULL)".
      return super.delete(ITEM, uri, "exhibitor_id IS NULL", selectionArgs);
    }
    if(!TextUtils.isEmpty(selection)) {
      // Collection deletes take no caller selection; rows are chosen only by the exhibitor split.
      throw new UnsupportedOperationException();
    }
    // EXHIBITOR_COLLECTION removes every exhibitor row of the gathering. Every other collection
    // code, including leaderboard and recipients, removes every row whose exhibitor_id is null.
    return uriMatch == EXHIBITOR_COLLECTION
      ? super.delete(COLLECTION, uri, "exhibitor_id IS NOT NULL", selectionArgs)
      : super.delete(COLLECTION, uri, "exhibitor_id IS NULL", selectionArgs);
  }

  @Override
  int update(int uriMatch, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    if( (uriMatch == COLLECTION || uriMatch == EXHIBITOR_COLLECTION) ) {
      throw new UnsupportedOperationException();
    }
    // Of the remaining codes only ITEM reaches a working base branch; the other extra codes hit
    // the base default and throw IllegalArgumentException.
    return super.update(uriMatch, uri, values, selection, selectionArgs);
  }

  @Override
  String getPrimaryTableName() {
    return "attendees";
  }

  @Override
  void prepareQuery(QueryExecution queryExecution) {
    super.prepareQuery(queryExecution);
    if((queryExecution.getUriMatch() == RECIPIENT_COLLECTION) || (queryExecution.getUriMatch() == RECIPIENT_ITEM)) {
      // Recipient lists and recipient items are limited to attendees with receives_messages = 1.
      queryExecution.appendWhere(Columns.RECEIVES_MESSAGES + " = 1");
    }
    if(queryExecution.isProjecting(AttendeeProvider.Columns.BADGE_IMAGE_URLS)) {
      // Leaderboard uses inner joins, so attendees with no awards drop out. Other URIs use left
      // outer joins and keep them with a count of 0. Grouping by attendees._id folds one row per
      // award back into one row per attendee, so BADGE_COUNT counts awards.
      if(queryExecution.getUriMatch() == LEADERBOARD_COLLECTION) {
        queryExecution
          .appendJoin("badge_awards", "ba", "attendees._id = ba.attendee_id")
          .setGroupBy(Columns._ID);
        queryExecution
          .appendJoin("badges", "ba.badge_id = badges._id");
      } else {
        queryExecution
          .appendLeftOuterJoin("badge_awards", "ba", "attendees._id = ba.attendee_id")
          .setGroupBy(Columns._ID);
        queryExecution
          .appendLeftOuterJoin("badges", "ba.badge_id = badges._id");
      }
    }
    if(queryExecution.isProjecting(AttendeeProvider.Columns.TERM_GROUP_NAME)) {
      // The alias group_terms matches the names inside TERM_GROUP_NAME. Grouping keeps one row per
      // attendee even when the attendee has several terms.
      queryExecution
        .appendLeftOuterJoin("attendees_terms", "at", "attendees._id = at.attendee_id")
        .appendLeftOuterJoin("terms", "group_terms", "at.term_id = group_terms._id")
        .setGroupBy(Columns._ID);
    }
  }

  @Override
  String getType(int uriMatch, Uri uri) {
    // Extra codes take the base MIME types. LEADERBOARD_COLLECTION is passed through unchanged, so
    // the base switch throws for it.
    if(uriMatch == EXHIBITOR_COLLECTION || uriMatch == RECIPIENT_COLLECTION) {
      return super.getType(COLLECTION, uri);
    } else if (uriMatch == RECIPIENT_ITEM) {
      return super.getType(ITEM, uri);
    } else {
      return super.getType(uriMatch, uri);
    }
  }

}
