/*
 * Keeps one ETag string per resource id in the resource_etags table of the gathering's database,
 * which is opened through GatheringDatabaseOpenHelper on each call. put replaces a value by
 * deleting and then inserting it. get returns null when nothing is stored for the id.
 */
package com.zenmebex.android.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenmebex.android.data.GatheringDatabaseOpenHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class ResourceETagStore {
  final Context context;
  final long gatheringId;

  public ResourceETagStore(Context context, long gatheringId) {
    this.context = context;
    this.gatheringId = gatheringId;
  }

  public void remove(String resourceId) {
    getDatabase().delete("resource_etags", "resource_id = ?", new String[] {resourceId});
  }

  /**
   * Only the first matching row is read.
   */
  public String get(String resourceId) {
    String tag = null;
    Cursor cursor = getDatabase().rawQuery("SELECT etag FROM resource_etags WHERE resource_id = ?", new String[] {resourceId});
    if (cursor.moveToFirst()) {
      tag = cursor.getString(0);
    }
    cursor.close();
    return tag;
  }

  public void put(String resourceId, String value) {
    // Deleting first means a put leaves a single row for the resource, whatever constraints the
    // table has.
    remove(resourceId);
    ContentValues values = new ContentValues(2);
    values.put("resource_id", resourceId);
    values.put("etag", value);
    getDatabase().insert("resource_etags", null, values);
  }

  SQLiteDatabase getDatabase() {
    return GatheringDatabaseOpenHelper.getDatabase(context, gatheringId);
  }
}
