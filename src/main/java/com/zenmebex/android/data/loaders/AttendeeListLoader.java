/*
 * Base for adapter loaders that list a gathering's attendees. prepareQuery supplies the projection
 * and sort used to build the query. The display columns and view ids pair cursor columns with
 * list-item views by index, and the shared view binder controls visibility and image loading.
 * Subclasses provide the remaining abstract pieces, and clicking an attendee opens the attendee
 * screen with its id.
 */
package com.zenmebex.android.data.loaders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.AttendeeActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.AttendeeProvider;
import com.zenmebex.android.widget.WebImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AttendeeListLoader extends SimpleCursorAdapterLoader {
    /**
     * listable_category_terms is a correlated subquery. It joins the names of this attendee's
     * terms whose category is listable, separated by " | " in attendees_terms rowid order, so two
     * terms A and B become "A | B". It is null when no term matches.
     */
    public static final String[] ATTENDEE_PROJECTION = new String[] {
        "attendees._id",
        "last_name",
        "full_name",
        "organization",
        "job_title",
        "(SELECT GROUP_CONCAT(term_name, ' | ') FROM (SELECT terms.name AS term_name FROM attendees_terms JOIN terms ON attendees_terms.term_id = terms._id JOIN categories ON terms.category_id = categories._id WHERE categories.listable = 1 AND attendees_terms.attendee_id = attendees._id ORDER BY attendees_terms.rowid)) AS listable_category_terms",
        "photo_url"
    };

    /**
     * Parallel to ATTENDEE_VIEW_IDS: the column at index i is shown in the view at index i, so
     * both arrays must keep the same length and order.
     */
    public static final String[] ATTENDEE_DISPLAY_COLUMNS = new String[] {
        "full_name",
        "organization",
        "job_title",
        "listable_category_terms",
        "photo_url"
    };

    public static final int[] ATTENDEE_VIEW_IDS = new int[] {
        R.id.attendee_list_name,
        R.id.attendee_list_organization,
        R.id.attendee_list_job_title,
        R.id.attendee_list_category_terms,
        R.id.attendee_image
    };

    /**
     * Text color role for each text view id; the image view has no entry.
     */
    public static final Map<Integer, ColorMap.TextColor> ATTENDEE_LIST_TEXT_COLORS;
    static {
        ATTENDEE_LIST_TEXT_COLORS = new HashMap<>();
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_name, ColorMap.TextColor.PRIMARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_organization, ColorMap.TextColor.SECONDARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_job_title, ColorMap.TextColor.TERTIARY);
        ATTENDEE_LIST_TEXT_COLORS.put(R.id.attendee_list_category_terms, ColorMap.TextColor.TERTIARY);
    }

    /**
     * For the image view it loads the URL and reports the view as bound. For any other view it
     * only hides null or empty text and returns false, which leaves the adapter's default binding
     * to set the text.
     */
    public static final SimpleCursorAdapter.ViewBinder ATTENDEE_VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean viewBound;

            if (view.getId() == R.id.attendee_image) {
                String imageUrl = cursor.getString(columnIndex);
                viewBound = true;

                if (imageUrl != null) {
                    ((WebImageView) view).setImageURL(imageUrl);
                    view.setVisibility(View.VISIBLE);
                }
                else {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                viewBound = false;
                view.setVisibility((!TextUtils.isEmpty(cursor.getString(columnIndex))) ? View.VISIBLE : View.GONE);
            }

            return viewBound;
        }
    };

    public AttendeeListLoader(
        Context context,
        Gathering gathering
    ) {
        this(context, AttendeeProvider.getContentUri(gathering.getId()));
    }

    public AttendeeListLoader(
        Context context,
        Uri contentUri
    ) {
        super(context, R.layout.attendee_list_item, contentUri);
    }

    @Override
    protected void prepareQuery(Bundle bundle, List<String> columns, List<String> whereClauses, List<String> whereClauseParameters, List<String> sortOrders) {
        columns.addAll(Arrays.asList(ATTENDEE_PROJECTION));
        // Sorts by sort_name, a column that the projection above does not list.
        sortOrders.add("sort_name");
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder createViewBinder() {
        return ATTENDEE_VIEW_BINDER;
    }

    /**
     * Starts the attendee activity with the id under the attendee_id extra, using the inherited
     * context.
     */
    public void onAttendeeClicked(long attendeeId) {
        Intent intent = new Intent(context, AttendeeActivity.class);
        intent.putExtra("attendee_id", attendeeId);
        context.startActivity(intent);
    }
}
