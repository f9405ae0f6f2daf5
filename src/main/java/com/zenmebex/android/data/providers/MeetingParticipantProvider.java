/*
 * Maps the participant links of a gathering's meetings to the meetings_participants table, giving
 * the collection URI and the match codes that the base provider works with through getUriMatcher
 * and getPrimaryTableName.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class MeetingParticipantProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MeetingParticipantProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // '#' matches one numeric path segment. Code 1 is the whole collection for a gathering and
    // code 2 is one row in it, as in gatherings/5/meetings_participants/12.
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/meetings_participants", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/meetings_participants/#", 2);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/meetings_participants");
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "meetings_participants";
  }
}
