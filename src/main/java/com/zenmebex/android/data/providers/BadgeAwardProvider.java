/*
 * Exposes a gathering's badge_awards table at collection and item URIs. Each change is also
 * reported on the leaderboard attendee URI, whose cursor joins badge_awards to count and list
 * awards.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class BadgeAwardProvider extends AbstractProvider {

  public static interface Columns extends BaseColumns {
    /**
     * Qualified with the table name so it stays unambiguous when badge_awards is joined with other
     * tables.
     */
    public static final String _ID = "badge_awards._id";
    public static final String ATTENDEE_ID = "attendee_id";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.BadgeAwardProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/badge_awards", COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/badge_awards/#", ITEM);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/badge_awards");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "badge_awards"; }

  @Override
  void notifyChange(int uriMatch, Uri uri) {
    super.notifyChange(uriMatch, uri);
    getContentResolver().notifyChange(AttendeeProvider.getLeaderboardAttendeesUri(getGatheringId(uri)), null);
  }
}
