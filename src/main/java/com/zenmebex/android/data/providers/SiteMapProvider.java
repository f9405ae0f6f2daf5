/*
 * Exposes the site_maps table of each gathering through gatherings/<id>/site_maps (match code 1)
 * and gatherings/<id>/site_maps/<mapId> (match code 2), leaving all reading and writing to the
 * base provider.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class SiteMapProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SiteMapProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/site_maps", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/site_maps/#", 2);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/site_maps");
  }

  public static Uri getContentUri(long gatheringId, long id) {
    // Gathering 7 and id 3 give .../gatherings/7/site_maps/3.
    return ContentUris.withAppendedId(getContentUri(gatheringId), id);
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;  }

  @Override
  String getPrimaryTableName() {
    return "site_maps";   }
}
