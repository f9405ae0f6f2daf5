/*
 * Serves per-gathering tables through Android content URIs, using one SQLCipher database per
 * gathering. The gathering is chosen by the id that follows "gatherings" in the URI path. Each
 * public ContentProvider entry point first runs the subclass's UriMatcher. It then hands the match
 * code to a package-private overload that subclasses can override to remap their own codes, and
 * notifies observers once rows have changed. Reads are built on a QueryExecution: prepareQuery
 * adds the primary table, item reads add an _id filter, and the returned cursor watches the
 * request URI. Subclasses supply the table name and matcher, and may widen notifyChange to related
 * URIs.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenmebex.android.data.GatheringDatabaseOpenHelper;
import com.zenmebex.android.data.QueryExecution;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

abstract public class AbstractProvider extends ContentProvider {

  /**
   * Match codes understood by the base switches: COLLECTION is a whole-table URI, and ITEM is a
   * URI ending in a row id.
   */
  public static final int COLLECTION = 1;
  public static final int ITEM = 2;

  /**
   * If there is a conflicting _id column present, override and return the column to use for item lookups.
   */
  String getItemIdColumn() {
    // Used only by the ITEM branches of delete and update.
    return BaseColumns._ID;
  }

  @Override
  public boolean onCreate() {
    // Nothing is opened here; each operation gets its database through getDatabase.
    return true;
  }

  /*
   * Returns the gathering id from the uri path, or 0 if the path does not start with the gatherings segment.
   */
  long getGatheringId(Uri contentUri) {
    return !contentUri.getPathSegments().get(0).equals("gatherings") ? 0 : Long.parseLong(contentUri.getPathSegments().get(1));
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // The match code travels inside the QueryExecution so that overrides of query and prepareQuery
    // can branch on it.
    int uriMatch = getUriMatcher().match(uri);
    QueryExecution queryExecution = new QueryExecution(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
    return query(queryExecution);
  }

  Cursor query(QueryExecution queryExecution) {
    Cursor cursor;
    // A URI that matched nothing yields UriMatcher.NO_MATCH and throws here. Subclasses with extra
    // codes route them before falling back to this method.
    switch (queryExecution.getUriMatch()) {
      case COLLECTION:
        cursor = queryCollection(queryExecution);
        break;
      case ITEM:
        cursor = queryItem(queryExecution);
        break;
      default:
        throw new IllegalArgumentException("Unsupported URI: " + queryExecution.getUri());
    }
    return cursor;
  }

  Cursor queryCollection(QueryExecution queryExecution) {
    prepareQuery(queryExecution);
    Cursor cursor = queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
    // Registering the request URI lets a later notifyChange on it, from insert, update or delete,
    // make loaders re-query.
    cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());
    return cursor;
  }

  Cursor queryItem(QueryExecution queryExecution) {
    prepareQuery(queryExecution);
    // prepareQuery must run first so that the FROM clause holds the table. The id is
    // table-qualified, for example "badges._id = 7", so that joins added by prepareQuery do not
    // make _id ambiguous.
    queryExecution.appendWhere(getPrimaryTableName() + "." + BaseColumns._ID + " = " + queryExecution.getUri().getLastPathSegment());
    Cursor cursor = queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
    cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());
    return cursor;
  }

  void prepareQuery(QueryExecution queryExecution) {
    // Overrides call this first, then add their joins and filters.
    queryExecution.appendFrom(getPrimaryTableName());
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    int uriMatch = getUriMatcher().match(uri);
    int delCount = delete(uriMatch, uri, selection, selectionArgs);
    // Observers are told only when at least one row was removed.
    if(delCount > 0) notifyChange(uriMatch, uri);
    return delCount;
  }

  int delete(int uriMatch, Uri uri, String selection, String[] selectionArgs) {
    switch(uriMatch) {
      case COLLECTION:
        // The caller's selection and arguments pass through unchanged.
        return getDatabase(getGatheringId(uri)).delete(getPrimaryTableName(), selection, selectionArgs);
      case ITEM:
        String idStr = uri.getLastPathSegment();
        // For ".../badges/7" with selection "a = ?" the where becomes "_id = 7 AND (a = ?)", so the
        // caller's selectionArgs still line up.
        String where = getItemIdColumn() + " = " + idStr;
        if(!TextUtils.isEmpty(selection)) {
          where += " AND (" + selection + ")";
        }
        return getDatabase(getGatheringId(uri)).delete(getPrimaryTableName(), where, selectionArgs);
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int uriMatch = getUriMatcher().match(uri);
    int updateCount = update(uriMatch, uri, values, selection, selectionArgs);
    if(updateCount > 0) notifyChange(uriMatch, uri);
    return updateCount;
  }

  int update(int uriMatch, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    switch(uriMatch) {
      case COLLECTION:
        return getDatabase(getGatheringId(uri)).update(getPrimaryTableName(), values, selection, selectionArgs);
      case ITEM:
        String idStr = uri.getLastPathSegment();
        // Same composition as in delete: the id test is ANDed with the parenthesised caller
        // selection.
        String where = getItemIdColumn() + " = " + idStr;
        if(!TextUtils.isEmpty(selection)) {
          where += " AND (" + selection + ")";
        }
        return getDatabase(getGatheringId(uri)).update(getPrimaryTableName(), values, where, selectionArgs);
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
    int uriMatch = getUriMatcher().match(uri);
    long id = insert(uriMatch, uri, contentValues);
    // SQLiteDatabase.insert returns -1 on failure. Any non-positive id becomes an exception,
    // because this method must return a row URI.
    if(id <= 0) throw new SQLiteException("Problem inserting: " + uri);
    // For .../badges with new id 15, the result and the notified URI are .../badges/15.
    return notifyInserted(uriMatch, uri, id);
  }

  Uri notifyInserted(int uriMatch, Uri uri, long id) {
    Uri itemUri = ContentUris.withAppendedId(uri, id);
    notifyChange(uriMatch, itemUri);
    return itemUri;
  }

  long insert(int uriMatch, Uri uri, ContentValues contentValues) {
    if (uriMatch == COLLECTION) {
      // The database assigns the row id, and that id is returned to the caller.
      return getDatabase(getGatheringId(uri)).insert(getPrimaryTableName(), null, contentValues);
    } else {
      throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
    }
  }

  /**
   * Parentheses keep an OR in the caller's selection from escaping the added test: "a = 1 OR b =
   * 2" becomes "(a = 1 OR b = 2) AND dirty_at IS NULL". A null or empty selection gives just
   * "dirty_at IS NULL".
   */
  protected String addDirtyAtCondition(String selection) {
    if(!TextUtils.isEmpty(selection)) {
      return "(" + selection + ") AND dirty_at IS NULL";
    } else {
      return "dirty_at IS NULL";
    }
  }

  void notifyChange(int uriMatch, Uri uri) {
    // The base class notifies only the given URI. uriMatch is passed so that overrides can add
    // related URIs.
    getContentResolver().notifyChange(uri, null);
  }

  @Override
  public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
    int uriMatch = getUriMatcher().match(uri);
    int numInserted = bulkInsert(uriMatch, uri, values);
    // Notifies after every call, including one with an empty array.
    notifyChange(uriMatch, uri);
    return numInserted;
  }

  int bulkInsert(int uriMatch, Uri uri, ContentValues[] values) {
    if (uriMatch == COLLECTION) {
      SQLiteDatabase database = getDatabase(getGatheringId(uri));
      DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, getPrimaryTableName());
      // All rows go in one transaction. If any insert throws, endTransaction runs without
      // setTransactionSuccessful and every row in the batch is rolled back.
      database.beginTransaction();
      try {
        for(ContentValues contentValues : values) {
          inserter.insert(contentValues);
        }
        database.setTransactionSuccessful();
        // The count is the length of the input array.
        return values.length;
      } finally {
        // Runs on success and on exception: the transaction is ended first, then the helper is
        // released.
        database.endTransaction();
        inserter.close();
      }
    } else {
      throw new IllegalArgumentException("Unsupported URI for insertion: " + uri);
    }
  }

  @Override
  public String getType(@NonNull Uri uri) {
    return getType(getUriMatcher().match(uri), uri);
  }

  String getType(int uriMatch, Uri uri) {
    switch(uriMatch) {
      case COLLECTION:
        // For table "badges", a collection type ends in ".badges". An item type differs only in
        // its "cursor.item" prefix.
        return "vnd.android.cursor.dir/vnd.zenmebex." + getPrimaryTableName();
      case ITEM:
        return "vnd.android.cursor.item/vnd.zenmebex." + getPrimaryTableName();
      default:
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  /**
   * Supplies the FROM table, the target of writes, the MIME type suffix and the qualifier for item
   * _id filters.
   */
  abstract String getPrimaryTableName();

  /**
   * Each subclass returns a static matcher registered under its own authority.
   */
  abstract UriMatcher getUriMatcher();

  SQLiteDatabase getDatabase(long gatheringId) {
    // The gathering id selects which database is opened. 0 is passed through as is.
    return GatheringDatabaseOpenHelper.getDatabase(getContext(), gatheringId);
  }

  protected ContentResolver getContentResolver() { return getContext().getContentResolver(); }
}
