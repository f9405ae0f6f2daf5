/*
 * Maps a gathering's message_views table, which holds per-message read state, to a collection URI.
 * It also builds per-row URIs, and the base provider works from the matcher and table name
 * returned here.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class MessageViewProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.MessageViewProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // Only the collection pattern is registered, so this matcher maps every URI built here by
    // either overload to code 1 or to NO_MATCH.
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/message_views", 1);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/message_views");
  }

  public static Uri getContentUri(long gatheringId, long id) {
    return ContentUris.withAppendedId(getContentUri(gatheringId), id);
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "message_views";
  }
}
