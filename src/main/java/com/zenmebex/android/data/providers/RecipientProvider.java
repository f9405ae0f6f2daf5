/*
 * Provides a read-only list of message recipients for a gathering, built as a union of attendees
 * and members whose receives_messages is 1. There is no primary table: queryCollection supplies
 * both sources as subqueries, while single-item queries and every write operation throw
 * UnsupportedOperationException.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.zenmebex.android.data.QueryExecution;
import com.zenmebex.android.data.UnionQueryExecution;

public class RecipientProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.RecipientProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    // Only the collection URI is registered, so no item match code exists.
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/recipients", 1);
  }

  public static Uri getContentUri(long gatheringId){
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/recipients");
  }

  public interface Columns extends BaseColumns {
    String NAME = "name";
    String KIND = "kind";
    String ORGANIZATION = "organization";
    String TITLE = "title";
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return null;
  }

  @Override
  Cursor queryCollection(QueryExecution queryExecution) {
    // Both subqueries give the same columns in the same order (_id, name, kind, organization,
    // title), as a SQL UNION needs, and kind is a literal that tells attendee rows from member
    // rows. Each side keeps its own table's _id, so an attendee and a member can share an _id
    // value in the result.
    queryExecution.appendFrom("(SELECT _id, full_name as name, 'attendee' as kind, organization, job_title as title FROM attendees WHERE receives_messages = 1)");
    QueryExecution membersQE = new UnionQueryExecution(queryExecution, queryExecution.getProjection());
    membersQE.appendFrom("(SELECT _id, full_name as name, 'member' as kind, organization, job_title as title FROM members WHERE receives_messages = 1)");

    return queryExecution.unionQuery(getDatabase(getGatheringId(queryExecution.getUri())), membersQE.buildQuery());
  }

  @Override
  Cursor queryItem(QueryExecution queryExecution) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] valuesarray) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
