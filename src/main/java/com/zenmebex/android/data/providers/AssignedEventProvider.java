/*
 * Exposes a gathering's assigned_events table at a collection URI only. Item URIs match nothing,
 * so item reads, updates and deletes throw the unsupported-URI error.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class AssignedEventProvider extends AbstractProvider {
  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.AssignedEventProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/assigned_events", COLLECTION);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/assigned_events");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "assigned_events"; }

  @Override
  void notifyChange(int uriMatch, Uri uri) {
    super.notifyChange(uriMatch, uri);
    long gatheringId = getGatheringId(uri);
    getContentResolver().notifyChange(EventProvider.getContentUri(gatheringId), null);
    getContentResolver().notifyChange(ScheduledEventProvider.getContentUri(gatheringId), null);
  }
}
