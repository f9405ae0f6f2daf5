/*
 * Exposes a gathering's badges table at collection and item URIs, using the base provider's
 * behaviour unchanged.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class BadgeProvider extends AbstractProvider {
  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.BadgeProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/badges", COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/badges/#", ITEM);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/badges");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "badges"; }

}
