/*
 * Serves a gathering's social feed entries filtered by owner, addressed as
 * gatherings/<id>/social_feed/<ownerTypes>/<ownerId>. Both prepareQuery and delete turn the last
 * two path segments into owner_type and owner_id conditions on the social_feed table, and they
 * reduce the plural type segment to its singular form by dropping its last character, so posts
 * becomes post.
 */
package com.zenmebex.android.data.providers;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.zenmebex.android.data.QueryExecution;

public class SocialFeedProvider extends AbstractProvider {

  public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.SocialFeedProvider";
  public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    URI_MATCHER.addURI(AUTHORITY, "gatherings/#/social_feed/*/#", 1);
  }

  public static Uri getContentUri(long gatheringId, String ownerType, long ownerId) {
    Uri.Builder uriBuilder = Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/social_feed")
            .buildUpon().appendPath(ownerType);
    // appendPath encodes the type and appendId adds the owner id, so ("posts", 9) gives
    // .../social_feed/posts/9.
    return ContentUris.appendId(uriBuilder, ownerId).build();
  }

  @Override
  UriMatcher getUriMatcher() {
    return URI_MATCHER;  }

  @Override
  String getPrimaryTableName() {
    return "social_feed";   }

  @Override
  void prepareQuery(QueryExecution queryExecution) {
    super.prepareQuery(queryExecution);

    if (queryExecution.getUriMatch() == 1) {
      String ownerId = queryExecution.getUri().getLastPathSegment();
      // The path segments are [gatherings, <id>, social_feed, <type>, <ownerId>], so index 3 is
      // the owner type.
      String ownerType = queryExecution.getUri().getPathSegments().get(3);
      // resource segment is plural; owner_type is stored singular
      ownerType = ownerType.substring(0, ownerType.length() - 1);
      queryExecution.appendWhere(getPrimaryTableName() + ".owner_type = " + DatabaseUtils.sqlEscapeString(ownerType));
      queryExecution.appendWhere(getPrimaryTableName() + ".owner_id = '" + ownerId + "'");

    }
  }

  @Override
  int delete(int uriMatch, Uri uri, String selection, String[] selectionArgs) {
    switch (uriMatch) {
      case 1:
        String ownerId = uri.getLastPathSegment();
        String ownerType = uri.getPathSegments().get(3);
        ownerType = ownerType.substring(0, ownerType.length() - 1);
        String where = getPrimaryTableName() + ".owner_type = " + DatabaseUtils.sqlEscapeString(ownerType);
        where = where + " AND " + getPrimaryTableName() + ".owner_id = '" + ownerId + "'";

        // The caller's selection is ANDed inside parentheses, so an OR in it cannot widen the
        // owner filter.
        if (!TextUtils.isEmpty(selection)) {
          where += " AND (" + selection + ")";
        }

        return getDatabase(getGatheringId(uri)).delete(getPrimaryTableName(), where, selectionArgs);
      default:
        // Only match code 1 is registered, so this branch covers URIs the matcher rejected.
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }
}
