/*
 * Exposes a gathering's tasks_links rows as a list URI and a single-row URI, using only the base
 * class behaviour.
 */
package com.zenmebex.android.data.providers;

import android.content.UriMatcher;
import android.net.Uri;

public class TaskLinkProvider extends AbstractProvider {

    public static String AUTHORITY = "com.zenmebex.unc.charlotte.alumniperks.TaskLinkProvider";
    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/tasks_links", 1);
        URI_MATCHER.addURI(AUTHORITY, "gatherings/#/tasks_links/#", 2);
    }

    public static Uri getContentUri(long gatheringId) {
        // Builds the list URI, for example .../gatherings/4/tasks_links for gathering 4.
        return Uri.parse("content://" + AUTHORITY + "/gatherings/" + gatheringId + "/tasks_links");
    }

    @Override
    UriMatcher getUriMatcher() { return URI_MATCHER; }

    @Override
    String getPrimaryTableName() {
        return "tasks_links";
    }
}
