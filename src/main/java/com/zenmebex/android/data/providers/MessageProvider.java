/*
 * Serves a gathering's messages, with read state kept in a separate message_views table. Incoming
 * message rows have their read_at value stripped off and written to message_views before the base
 * insert stores the rest. The views route updates or inserts message_views rows directly and
 * reports each change on the messages collection URI. Queries that project VIEWED or
 * UNREAD_MESSAGE_COUNT outer-join message_views. A limit URI caps the row count taken from the
 * last path segment.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.zenmebex.android.data.QueryExecution;

public class MessageProvider extends AbstractProvider {

  /**
   * Match codes beyond the base 1 (collection) and 2 (single row): COLLECTION_LIMIT for
   * messages/limit/# and VIEW for messages/#/views.
   */
  public static final int COLLECTION_LIMIT = 3;
  public static final int VIEW = 10;

  public interface MessageColumns extends BaseColumns {
    String TIME = "time";
    String SUBJECT = "subject";
    String BODY = "body";
    String SENDER_NAME = "sender_name";
    /**
     * The CASE has no ELSE, so messages without a view row get NULL rather than 0.
     */
    String VIEWED = "CASE WHEN message_views.message_id IS NOT NULL THEN 1 END AS viewed";
    String AUTHOR_KIND = "author_kind";
    String AUTHOR_ID = "author_id";
    /**
     * Paired in prepareQuery with a filter on missing view rows, so the count is the number of
     * messages never viewed.
     */
    String UNREAD_MESSAGE_COUNT = "COUNT(*) AS unread_message_count";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MessageProvider";

  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/messages", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/messages/limit/#", COLLECTION_LIMIT);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/messages/#", 2);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/messages/#/views", VIEW);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/messages");
  }

  /**
   * Overloads resolve on the argument type: getContentUri(5, 20) with an int builds
   * .../gatherings/5/messages/limit/20, while getContentUri(5, 20L) builds the URI of message 20.
   */
  public static Uri getContentUri(long gatheringId, int limit) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/messages/limit/" + limit);
  }

  public static Uri getContentUri(long gatheringId, long messageId) {
    return ContentUris.withAppendedId(getContentUri(gatheringId), messageId);
  }

  public static Uri getViewsUri(long gatheringId, long messageId) {
    return getContentUri(gatheringId, messageId).buildUpon().appendPath("views").build();
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "messages";
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int numUpdated;
    if (getUriMatcher().match(uri) == VIEW) {
      // In .../gatherings/5/messages/9/views the segment at index 3 is the message id, here 9.
      String id = uri.getPathSegments().get(3);
      // The caller's selection and selectionArgs are ignored; the update is applied to this
      // message's view rows.
      numUpdated = getDatabase(getGatheringId(uri)).update("message_views", values, "message_id = ?", new String[]{id});
      // Sent as code 1 on the collection URI because notifyChange drops VIEW matches.
      notifyChange(1, getContentUri(getGatheringId(uri)));
    } else {
      numUpdated = super.update(uri, values, selection, selectionArgs);
    }
    return numUpdated;
  }

  @Override
  long insert(int match, Uri uri, ContentValues contentValues) {
    long id;
    // A view row is created only once: if one already exists, its message_id is returned and the
    // values passed in are not written.
    if (match == VIEW) {
      String messageId = uri.getPathSegments().get(3);
      Cursor cursor = getDatabase(getGatheringId(uri)).query("message_views", new String[] { "message_id" }, "message_id = ?", new String[] { messageId }, null, null, null, "1");
      if (cursor.moveToFirst()) {
        id = cursor.getLong(0);
        cursor.close();
      } else {
        // Copies the values so the caller's object is left unchanged before message_id is added.
        ContentValues values = new ContentValues(contentValues);
        values.put("message_id", Long.valueOf(messageId));
        id = getDatabase(getGatheringId(uri)).insert("message_views", null, values);
        notifyChange(1, getContentUri(getGatheringId(uri)));
        cursor.close();
      }
    } else {
      // Moves read_at from contentValues into message_views and removes it from the caller's
      // object, so the messages table never receives that key.
      insertReadMessages(uri, new ContentValues[]{contentValues});
      id = super.insert(match, uri, contentValues);
    }
    return id;
  }

  @Override
  public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
    // Read state is split off first, then the rows are inserted through the match-based overload
    // and a single notification is sent for the whole batch.
    insertReadMessages(uri, values);
    int match = getUriMatcher().match(uri);
    int result = bulkInsert(match, uri, values);
    notifyChange(match, uri);
    return result;
  }

  @Override
  Cursor query(QueryExecution queryExecution) {
    Cursor cursor;
    switch (queryExecution.getUriMatch()) {
      case COLLECTION_LIMIT:
        // The limit is the raw last segment, such as "20" from .../messages/limit/20.
        queryExecution.setLimit(queryExecution.getUri().getLastPathSegment());
        cursor = queryCollection(queryExecution);
        break;
      case VIEW:
        // VIEW queries also go through queryCollection; prepareQuery points their FROM at
        // message_views.
        cursor = queryCollection(queryExecution);
        break;
      default:
        cursor = super.query(queryExecution);
    }
    return cursor;
  }

  @Override
  void prepareQuery(QueryExecution queryExecution) {
    // Does not call super and builds the FROM clause itself: message_views for VIEW, messages
    // otherwise.
    queryExecution.appendFrom(queryExecution.getUriMatch() == VIEW ? "message_views" : getPrimaryTableName());
    if (queryExecution.isProjecting(MessageColumns.VIEWED)) {
      // With the outer join, a message without a view row still passes the removed_at IS NULL
      // test. A message whose view row has removed_at set is left out.
      queryExecution.appendLeftOuterJoin("message_views", "message_id = _id").appendWhere("message_views.removed_at IS NULL");
    }
    if (queryExecution.isProjecting(MessageColumns.UNREAD_MESSAGE_COUNT)) {
      // Only messages with no view row pass this filter, which is what the COUNT(*) projection
      // counts.
      queryExecution.appendLeftOuterJoin("message_views", "message_id = _id").appendWhere("message_views.message_id IS NULL");
    }
  }

  @Override
  void notifyChange(int match, Uri uri) {
    // VIEW changes are not forwarded; the VIEW paths notify the messages collection URI
    // themselves.
    if (match != VIEW) {
      super.notifyChange(match, uri);
    }
  }

  @Override
  String getType(int match, Uri uri) {
    return match == VIEW ? "vnd.android.cursor.item/vnd.zenmebex.message_views" : super.getType(match, uri);
  }

  /**
   * For each row, read_at is removed from the values. If a view row already exists, it is updated
   * with the new read_at, even a null one. Otherwise a view row is inserted only when read_at is
   * non-null. For example, {_id 7, read_at X} with no view row inserts (7, X), while {_id 8} with
   * no read_at writes nothing. Each row needs a numeric _id, since Long.valueOf throws
   * NumberFormatException otherwise.
   */
  private void insertReadMessages(Uri uri, ContentValues[] valuesList) {
    for (ContentValues contentValues : valuesList) {
      String messageId = contentValues.getAsString("_id");
      String readAt = contentValues.getAsString("read_at");
      contentValues.remove("read_at");
      ContentValues viewValues = new ContentValues(2);
      viewValues.put("message_id", Long.valueOf(messageId));
      viewValues.put("read_at", readAt);
      Cursor cursor = getDatabase(getGatheringId(uri)).query("message_views", new String[] { "message_id" }, "message_id = ?", new String[] { messageId }, null, null, null, "1");
      if (cursor.moveToFirst()) {
        getDatabase(getGatheringId(uri)).update("message_views", viewValues, "message_id = ?", new String[]{ messageId });
        notifyChange(1, getContentUri(getGatheringId(uri)));
      } else {
        if (readAt != null) {
          getDatabase(getGatheringId(uri)).insert("message_views", null, viewValues);
          notifyChange(1, getContentUri(getGatheringId(uri)));
        }
      }
      cursor.close();
    }
  }
}
