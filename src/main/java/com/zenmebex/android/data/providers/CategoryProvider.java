/*
 * Exposes a gathering's categories table at collection and item URIs. Each change is also reported
 * on the term collection URI, because category rows affect what term queries return.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

public class CategoryProvider extends AbstractProvider {

  public static interface Columns extends BaseColumns {
    String NAME = "name";
  }

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.CategoryProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/categories", COLLECTION);
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/categories/#", ITEM);
  }

  public static Uri getContentUri(long gatheringId) {
    return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/categories");
  }

  @Override
  UriMatcher getUriMatcher() { return URI_MATCHER; }
  @Override
  String getPrimaryTableName() { return "categories"; }

  @Override
  void notifyChange(int uriMatch, Uri uri) {
    super.notifyChange(uriMatch, uri);
    getContentResolver().notifyChange(TermProvider.getContentUri(getGatheringId(uri)), null);
  }
}
