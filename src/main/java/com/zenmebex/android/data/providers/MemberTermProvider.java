/*
 * Maps a gathering's members_terms link table to a single collection URI. Every change is also
 * reported on the gathering's members URI.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class MemberTermProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MemberTermProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/members_terms", 1);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/members_terms");
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "members_terms";
  }

  @Override
  void notifyChange(int match, Uri uri) {
    super.notifyChange(match, uri);
    // Member projections such as CATEGORY_TERMS read members_terms through subqueries, so
    // observers of the members URI are notified too.
    getContentResolver().notifyChange(MemberProvider.getContentUri(getGatheringId(uri)), null);
  }
}
