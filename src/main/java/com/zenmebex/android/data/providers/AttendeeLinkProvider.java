/*
 * Exposes a gathering's attendees_links table at a collection URI and at an item URI ending in a
 * row id. It uses the base provider's query, write, notify and type logic unchanged.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class AttendeeLinkProvider extends AbstractProvider {
  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.AttendeeLinkProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees_links", COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/attendees_links/#", ITEM);
  }

  /**
   * Collection form only; append a row id with ContentUris.withAppendedId to address one row.
   */
  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/attendees_links");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "attendees_links"; }

}
