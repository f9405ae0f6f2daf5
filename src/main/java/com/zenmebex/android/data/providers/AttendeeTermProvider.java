/*
 * Exposes a gathering's attendees_terms table at a collection URI only. Every change is also
 * reported on the attendee collection.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class AttendeeTermProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.AttendeeTermProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees_terms", COLLECTION);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/attendees_terms");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "attendees_terms"; }

  @Override
  void notifyChange(int uriMatch, Uri uri) {
    super.notifyChange(uriMatch, uri);
    getContentResolver().notifyChange(AttendeeProvider.getContentUri(getGatheringId(uri)), null);
  }
}
