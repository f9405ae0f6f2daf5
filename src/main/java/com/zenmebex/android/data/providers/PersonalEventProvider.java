/*
 * Serves a gathering's personal events, stored in the personal_events table but addressed under
 * the person_events URI segment. Inserts first drop any incoming row whose uuid is already stored
 * under the same URI, read back through the content resolver. Every change notification is also
 * forwarded to the scheduled-events URI of the same gathering, because ScheduledEventProvider
 * unions personal_events into its listing.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PersonalEventProvider extends AbstractProvider {

  public interface Columns extends BaseColumns {
    String UUID = "uuid";
    String NAME = "name";
    String DESCRIPTION = "description";
    String STARTS_AT = "starts_at";
    String ENDS_AT = "ends_at";

  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.PersonalEventProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/person_events", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/person_events/#", 2);
  }

  public static Uri getContentUri(long gatheringId){
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/person_events");
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;  }

  @Override
  String getPrimaryTableName() {
    return "personal_events";   }

  @Override
  long insert(int uriMatch, Uri uri, ContentValues values) {
    // A single value that is already stored yields an empty array, and 0 is returned without
    // inserting.
    ContentValues[] filteredValuesArray = excludeExistingResources(uri, new ContentValues[] {values});
    if (filteredValuesArray.length > 0) {
      return super.insert(uriMatch, uri, filteredValuesArray[0]);
    }

    return 0;
  }

  @Override
  int bulkInsert(int uriMatch, Uri uri, ContentValues[] valuesArray) {
    // Returns 0 without calling the base class when every row already exists.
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
  void notifyChange(int uriMatch, Uri uri) {
    super.notifyChange(uriMatch, uri);
    // The gathering id comes from the incoming URI, so only observers of that gathering's
    // scheduled-events list are notified.
    getContentResolver().notifyChange(ScheduledEventProvider.getContentUri(getGatheringId(uri)), null);
  }

  private ContentValues[] excludeExistingResources(Uri uri, ContentValues[] valuesArray) {
    ArrayList<ContentValues> resourceArray = new ArrayList<>();
    // Only the uuid column is requested; null uuids are skipped when the list of stored keys is
    // built.
    Cursor cursor = getContentResolver().query(uri, new String[] {"uuid"}, null, null, null);
    while (cursor.moveToNext()) {
      String uuid = cursor.getString(0);
      if (uuid != null) {
        ContentValues entityResource = new ContentValues(1);
        entityResource.put("uuid", uuid);
        resourceArray.add(resourceArray.size(), entityResource);
      }
    }

    cursor.close();

    //filter existing resources
    ContentValues[] filteredValuesArray = valuesArray.clone();
    // Example: stored uuids {u1, u2} and incoming [u2, u3] leave [null, u3], which is compacted
    // below to [u3]. Duplicate uuids within one incoming batch are not compared with each other.
    for (int i = 0; i < valuesArray.length; i++) {
      for (ContentValues existingResource : resourceArray) {
        String uuid = existingResource.getAsString("uuid");
        if (uuid.equals(valuesArray[i].getAsString("uuid"))) {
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
