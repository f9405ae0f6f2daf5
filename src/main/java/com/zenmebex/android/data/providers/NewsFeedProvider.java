/*
 * Serves a gathering's news feeds from the news_feeds table through the base provider. It gives
 * URIs for the feed collection and for single feeds, and Columns names the fields callers project.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class NewsFeedProvider extends AbstractProvider {

  public interface Columns extends BaseColumns {
    /**
     * Prefixed with the table name so the id column is named explicitly in any query that selects
     * it.
     */
    String _ID = "news_feeds._id";
    String NAME = "name";
    String FEED_URL = "feed_url";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.NewsFeedProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/news_feeds", 1);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/news_feeds/#", 2);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/news_feeds");
  }

  public static Uri getContentUri(long gatheringId, long newsFeedId) {
    return ContentUris.withAppendedId(getContentUri(gatheringId), newsFeedId);
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;
  }

  @Override
  String getPrimaryTableName() {
    return "news_feeds";
  }
}
