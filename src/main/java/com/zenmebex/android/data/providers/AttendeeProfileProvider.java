/*
 * Exposes a gathering's attendee_profile table at a collection URI only, so item URIs are rejected
 * by the base switches.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class AttendeeProfileProvider extends AbstractProvider {
  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.AttendeeProfileProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendee_profile", COLLECTION);
  }

  /**
   * Paths must keep the gatherings/<id> prefix, because getGatheringId reads it to choose the
   * database.
   */
  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/attendee_profile");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "attendee_profile"; }

}
