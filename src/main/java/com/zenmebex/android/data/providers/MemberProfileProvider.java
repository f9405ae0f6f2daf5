/*
 * Maps a gathering's member_profile table to a URI with a single collection pattern and no per-row
 * route. The base provider does the work through the matcher and table name returned here.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class MemberProfileProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MemberProfileProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/member_profile", 1);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/member_profile");
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "member_profile";
  }
}
