/*
 * Exposes the polls table of each gathering through gatherings/<id>/polls (match code 1) and
 * gatherings/<id>/polls/<pollId> (match code 2), leaving all reading and writing to the base
 * provider.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

public class PollProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.PollProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/polls", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/polls/#", 2);
  }

  public static Uri getContentUri(long gatheringId){
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/polls");
  }

  public static Uri getContentUri(long gatheringId, long id){
    // Gathering 7 and id 3 give .../gatherings/7/polls/3.
    return ContentUris.withAppendedId(getContentUri(gatheringId), id);
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;  }

  @Override
  String getPrimaryTableName() {
    return "polls";   }
}
