/*
 * Loads the attendee profile row for a gathering and rebuilds its field views. onCreateLoader
 * projects one column per field descriptor. onLoadFinished clears and hides each field group, lets
 * every descriptor add its view bound to the first row or to null, then shows only the groups that
 * gained children. hasProfile reports whether the last load found a row.
 */
package com.zenmebex.android.data.loaders;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.providers.AttendeeProfileProvider;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.util.CursorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendeeProfileLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Keys are field group container ids; a non-null value names a header view that is hidden and
     * shown with its group. The container must hold a ViewGroup for every key, or the cast lookups
     * fail.
     */
    final static Map<Integer,Integer> fieldGroups = new HashMap<Integer,Integer>();
    static {
        fieldGroups.put(R.id.image_fields, null);
        fieldGroups.put(R.id.setting_fields, null);
        fieldGroups.put(R.id.unlabeled_fields, null);
    }

    final Activity activity;
    final List<? extends FieldDescriptor> fieldDescriptors;
    private ViewGroup container;
    final long gatheringId;
    /**
     * Stays null until the first load finishes, so hasProfile() returns null before then.
     */
    private Boolean profileFound;

    public AttendeeProfileLoader(Activity activity, ViewGroup container, List<? extends FieldDescriptor> fieldDescriptors, long gatheringId) {
        this.activity = activity;
        this.fieldDescriptors = fieldDescriptors;
        this.gatheringId = gatheringId;
        this.container = container;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Columns follow descriptor order, one per descriptor, so three descriptors give a
        // three-column projection.
        String[] columns = new String[fieldDescriptors.size()];
        for(int i = 0; i < fieldDescriptors.size(); i++) {
            columns[i] = fieldDescriptors.get(i).getColumnName();
        }

        return new CursorLoader(activity, AttendeeProfileProvider.getContentUri(gatheringId), columns, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Clearing the groups first keeps a repeated load from stacking duplicate views into them.
        for(Map.Entry<Integer,Integer> entry : fieldGroups.entrySet()) {
            ViewGroup fieldViewGroup = (ViewGroup) container.findViewById(entry.getKey());

            fieldViewGroup.setVisibility(View.GONE);
            fieldViewGroup.removeAllViews();

            if(entry.getValue() != null) {
                View headerView = container.findViewById(entry.getValue());
                headerView.setVisibility(View.GONE);
            }
        }

        if(data.moveToFirst()) {
            profileFound = true;

            // Only the first row is used, and the descriptors read it through this helper.
            CursorHelper cursorHelper = new CursorHelper(data);

            for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                fieldDescriptor.addAndBindView(activity, activity.getGatheringDesign(), container, cursorHelper, false);
            }
        }
        else {
            profileFound = false;

            for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                // With no row, every descriptor still adds its view, passed null instead of data.
                fieldDescriptor.addAndBindView(activity, activity.getGatheringDesign(), container, null, false);
            }
        }

        for(Map.Entry<Integer,Integer> entry : fieldGroups.entrySet()) {
            ViewGroup fieldViewGroup = (ViewGroup) container.findViewById(entry.getKey());

            // A group stays hidden unless a descriptor added a view to it.
            if(fieldViewGroup.getChildCount() > 0) {
                fieldViewGroup.setVisibility(View.VISIBLE);

                if(entry.getValue() != null) {
                    View headerView = container.findViewById(entry.getValue());
                    headerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public Boolean hasProfile() {
        return profileFound;
    }
}
