/*
 * Lists attendees ranked by badge count by filling in the base class's query hook with attendee,
 * badge and photo columns and a sort order.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;

import java.util.Arrays;
import java.util.List;

public class BadgedAttendeeListFragment extends AbstractBadgedAttendeeListFragment {
    SimpleCursorAdapter adapter;

    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
        // COUNT skips NULLs, so badge_count is 0 for attendees with no ba row; badge image URLs
        // are joined with single spaces, highest badge id first, so badges 3 and 1 give "url3
        // url1".
        projection.addAll(Arrays.asList(new String[]{
            "attendees._id",
            "full_name",
            "organization",
            "job_title",
            "COUNT(ba._id) AS badge_count",
            "(SELECT GROUP_CONCAT(badge_image_url, ' ') FROM ("
                + "SELECT badges.image_url AS badge_image_url FROM badge_awards"
                + " INNER JOIN badges ON badge_awards.badge_id = badges._id"
                + " WHERE attendees._id = badge_awards.attendee_id"
                + " ORDER BY badges._id DESC" +
                    ")) AS badge_image_urls",
            "photo_url"
        }));
        // Most badges come first; ties are not ordered by this sort.
        sortOrder.add("badge_count DESC");
    }
}
