/*
 * Exposes the photos table of each gathering through gatherings/<id>/photos (match code 1) and
 * gatherings/<id>/photos/<photoId> (match code 2), leaving all reading and writing to the base
 * provider.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class PhotoProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.PhotoProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/photos", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/photos/#", 2);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/photos");
  }

  public static Uri getContentUri(long gatheringId, long id) {
    // Gathering 7 and id 3 give .../gatherings/7/photos/3.
    return ContentUris.withAppendedId(getContentUri(gatheringId), id);
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;  }

  @Override
  String getPrimaryTableName() {
    return "photos";   }
}
