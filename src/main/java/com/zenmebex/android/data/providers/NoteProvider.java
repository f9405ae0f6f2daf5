/*
 * Serves notes stored per gathering through content URIs of the form gatherings/<id>/notes,
 * addressed either by numeric row id or by a note path. Inserts go through
 * excludeExistingResources, which reads the paths already stored under the same URI back through
 * the content resolver and drops incoming rows whose path is already present before handing the
 * rest to the base class. Queries matching NOTE_PATH go to queryItem, which filters on the decoded
 * path, and every other match goes to the base query.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.zenmebex.android.data.QueryExecution;

import java.util.ArrayList;
import java.util.List;

public class NoteProvider extends AbstractProvider {

  public static final int NOTE_PATH = 3;

  public interface NoteColumns extends BaseColumns {
    String _ID = "notes._id";
    String TITLE = "title";
    String TEXT = "text";
    String UPDATED_AT = "updated_at";
    String FEATURE_ID = "feature_id";
    String PATH = "path";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.NoteProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/notes", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/notes/#", 2);
    // The '#' pattern is registered before '*', so a segment made only of digits, such as
    // notes/42, matches code 2 and is treated as a row id, never as a path.
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/notes/*", NOTE_PATH);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/notes");
  }

  public static Uri getContentUri(long gatheringId, long pieceId) {
    return ContentUris.withAppendedId(getContentUri(gatheringId), pieceId);
  }

  /**
   * @param path raw note path; it is URI-encoded and appended as the last segment
   */
  public static Uri getContentUri(long gatheringId, String path) {
    // Uri.encode also escapes '/', so a path like "a/b c" becomes the single segment a%2Fb%20c,
    // and getLastPathSegment in queryItem decodes it back to "a/b c".
    return getContentUri(gatheringId).buildUpon().appendEncodedPath(Uri.encode(path)).build();
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "notes";
  }

  @Override
  long insert(int uriMatch, Uri uri, ContentValues values) {
    // The single value is wrapped in an array to reuse the batch filter; if its path is already
    // stored, the array comes back empty and 0 is returned without inserting.
    ContentValues[] filteredValuesArray = excludeExistingResources(uri, new ContentValues[] {values});
    if (filteredValuesArray.length > 0) {
      return super.insert(uriMatch, uri, filteredValuesArray[0]);
    }

    return 0;
  }

  @Override
  int bulkInsert(int uriMatch, Uri uri, ContentValues[] valuesArray) {
    // Returns 0 without calling the base class when every row was filtered out as already present.
    ContentValues[] filteredValuesArray = excludeExistingResources(uri, valuesArray);
    if (filteredValuesArray.length > 0) {
      return super.bulkInsert(uriMatch, uri, filteredValuesArray);
    }

    return 0;
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    selection = addDirtyAtCondition(selection);

    return super.delete(uri, selection, selectionArgs);
  }

  @Override
  Cursor query(QueryExecution queryExecution) {
    Cursor cursor;

    switch (queryExecution.getUriMatch()) {
      case NOTE_PATH:
        cursor = queryItem(queryExecution);
        break;
      default:
        cursor = super.query(queryExecution);
    }

    return cursor;
  }

  @Override
  Cursor queryItem(QueryExecution queryExecution) {
    prepareQuery(queryExecution);

    if (queryExecution.isUriMatch(NOTE_PATH)) {
      String path = queryExecution.getUri().getLastPathSegment();
      // sqlEscapeString quotes the path and doubles any embedded single quote, so it's becomes
      // 'it''s' in the WHERE clause.
      queryExecution.appendWhere(getPrimaryTableName() + ".path = " + DatabaseUtils.sqlEscapeString(path));
    } else {
      // For match code 2 the matcher has already required this segment to be digits.
      queryExecution.appendWhere(getPrimaryTableName() + "._id = " + queryExecution.getUri().getLastPathSegment());
    }

    Cursor cursor = queryExecution.query(getDatabase(getGatheringId(queryExecution.getUri())));
    cursor.setNotificationUri(getContentResolver(), queryExecution.getUri());

    return cursor;
  }

  private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] valuesArray) {
    ArrayList<ContentValues> resourceArray = new ArrayList<>();
    // Queries the same URI the insert targets and asks only for the path column; rows with a null
    // path are left out of the stored set.
    Cursor cursor = getContentResolver().query(uri, new String[] {"path"}, null, null, null);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        String entityPath = cursor.getString(0);
        if (entityPath != null) {
          ContentValues entityResource = new ContentValues(1);
          entityResource.put("path", entityPath);
          resourceArray.add(resourceArray.size(), entityResource);
        }
      }

      cursor.close();
    }

    //filter existing resources
    ContentValues[] filteredValuesArray = valuesArray.clone();
    // Example: stored paths {a, b} and incoming paths [b, c] leave [null, c], which the loop below
    // compacts to [c]. Two incoming rows that share a new path are both kept, since only stored
    // paths are compared.
    for (int i = 0; i < valuesArray.length; i++) {
      for (ContentValues existingResource : resourceArray) {
        String entityPath = existingResource.getAsString("path");
        if (entityPath.equals(valuesArray[i].getAsString("path"))) {
          //if resource already exists, skip its insertion
          filteredValuesArray[i] = null;
        }
      }
    }

    List<ContentValues> list = new ArrayList<>();
    for (ContentValues value : filteredValuesArray) {
      if (value != null) {
        list.add(value);
      }
    }

    filteredValuesArray = list.toArray(new ContentValues[list.size()]);

    return filteredValuesArray;
  }
}
