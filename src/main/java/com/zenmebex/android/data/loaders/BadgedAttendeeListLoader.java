/*
 * Base for adapter loaders that list a gathering's attendees ranked by badge count. prepareQuery
 * adds a projection with each attendee's badge count and badge image URLs and sorts by that count,
 * highest first. Three text columns are bound to three views by index through a binder that hides
 * empty text. Clicking an attendee opens the attendee screen with its id.
 */
package com.zenmebex.android.data.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.AttendeeActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.AttendeeProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BadgedAttendeeListLoader extends SimpleCursorAdapterLoader {
    /**
     * badge_count counts rows of the alias ba, which is not defined here and must be supplied by
     * the query behind the content URI. badge_image_urls joins this attendee's badge image URLs
     * with single spaces, highest badge id first, and is null when there are no awards.
     */
    public static final String[] ATTENDEE_PROJECTION = new String[] {
        "attendees._id",
        "last_name",
        "full_name",
        "organization",
        "job_title",
        "photo_url",
        "COUNT(ba._id) AS badge_count",
        "(SELECT GROUP_CONCAT(badge_image_url, ' ') FROM (SELECT badges.image_url AS badge_image_url FROM badge_awards INNER JOIN badges ON badge_awards.badge_id = badges._id WHERE attendees._id = badge_awards.attendee_id ORDER BY badges._id DESC)) AS badge_image_urls"
    };

    /**
     * Parallel to ATTENDEE_VIEW_IDS by index. photo_url and badge_image_urls are queried but not
     * bound through these arrays.
     */
    public static final String[] ATTENDEE_DISPLAY_COLUMNS = new String[] {
        "full_name",
        "organization",
        "job_title"
    };

    public static final int[] ATTENDEE_VIEW_IDS = new int[] {
        R.id.attendee_list_name,
        R.id.attendee_list_organization,
        R.id.attendee_list_job_title
    };

    /**
     * Text color role for each text view id.
     */
    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, ColorMap.TextColor> ATTENDEE_LIST_TEXT_COLORS;
    static {
        ATTENDEE_LIST_TEXT_COLORS = new HashMap<Integer, ColorMap.TextColor>();
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_name, ColorMap.TextColor.PRIMARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_organization, ColorMap.TextColor.SECONDARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_job_title, ColorMap.TextColor.TERTIARY);
    }

    /**
     * An instance field, unlike the static binder in the unbadged list. A TextView gets the column
     * text, is hidden when that text is null or empty, and is reported as bound; any other view
     * returns false, so the adapter's default binding applies.
     */
    public final SimpleCursorAdapter.ViewBinder BADGED_ATTENDEE_VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean viewBound = false;

            if(TextView.class.isInstance(view)) {
                viewBound = true;

                String stringValue = cursor.getString(columnIndex);

                view.setVisibility(TextUtils.isEmpty(stringValue) ? View.GONE : View.VISIBLE);
                ((TextView) view).setText(stringValue);
            }

            return viewBound;
        }
    };

    public BadgedAttendeeListLoader(
        Context context,
        Gathering gathering
    ) {
        this(context, AttendeeProvider.getLeaderboardAttendeesUri(gathering.getId()));
    }

    public BadgedAttendeeListLoader(
        Context context,
        Uri contentUri
    ) {
        super(context, R.layout.badged_attendee_list_item, contentUri);
    }

    @Override
    protected void prepareQuery(Bundle bundle, List<String> columns, List<String> whereClauses, List<String> whereClauseParameters, List<String> sortOrders) {
        columns.addAll(Arrays.asList(ATTENDEE_PROJECTION));
        // A descending count puts the attendees with the most badges first.
        sortOrders.add("badge_count DESC");
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        return BADGED_ATTENDEE_VIEW_BINDER;
    }

    public void onAttendeeClicked(long attendeeId) {
        Intent intent = new Intent(context, AttendeeActivity.class);
        intent.putExtra("attendee_id", attendeeId);
        context.startActivity(intent);
    }
}
