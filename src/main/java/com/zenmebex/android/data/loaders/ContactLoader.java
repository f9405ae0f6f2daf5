/*
 * Loads one contact, identified by gathering id and uuid, and rebuilds its field views in the
 * given container. onLoadFinished hides and empties each field group, has every field descriptor
 * add its view bound to the first row or to null, then shows only the groups that received
 * children.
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
import com.zenmebex.android.data.providers.ContactProvider;
import com.zenmebex.android.descriptors.FieldDescriptor;
import com.zenmebex.android.util.CursorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Keys are field group container ids, and a non-null value names a header view toggled with
     * its group. The container must include a ViewGroup for each key, or the lookups fail.
     */
    final static Map<Integer,Integer> fieldGroups = new HashMap<Integer,Integer>();
    static {
        fieldGroups.put(R.id.image_fields, null);
        fieldGroups.put(R.id.contact_fields, null);
    }

    final Activity activity;
    final List<? extends FieldDescriptor> fieldDescriptors;
    /**
     * Identifies the contact and becomes part of the content URI.
     */
    final private String uuid;
    private ViewGroup container;
    final long gatheringId;

    public ContactLoader(Activity activity, ViewGroup container, List<? extends FieldDescriptor> fieldDescriptors, long gatheringId, String uuid) {
        this.uuid = uuid;
        this.activity = activity;
        this.fieldDescriptors = fieldDescriptors;
        this.gatheringId = gatheringId;
        this.container = container;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Projects all contact columns, whichever descriptors are configured.
        return new CursorLoader(activity, ContactProvider.getContentUri(gatheringId, uuid), ContactProvider.Columns.ALL, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        for(Map.Entry<Integer,Integer> entry : fieldGroups.entrySet()) {
            ViewGroup fieldViewGroup = (ViewGroup) container.findViewById(entry.getKey());

            // Emptying the groups first stops a reload from duplicating views.
            fieldViewGroup.setVisibility(View.GONE);
            fieldViewGroup.removeAllViews();

            if(entry.getValue() != null) {
                View headerView = container.findViewById(entry.getValue());
                headerView.setVisibility(View.GONE);
            }
        }

        if(data.moveToFirst()) {
            // Only the first row is read, through the helper handed to each descriptor.
            CursorHelper cursorHelper = new CursorHelper(data);

            for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                fieldDescriptor.addAndBindView(activity, activity.getGatheringDesign(), container, cursorHelper, false);
            }
        }
        else {
            // Without a row, the descriptors still add their views, given null instead of data.
            for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                fieldDescriptor.addAndBindView(activity, activity.getGatheringDesign(), container, null, false);
            }
        }

        for(Map.Entry<Integer,Integer> entry : fieldGroups.entrySet()) {
            ViewGroup fieldViewGroup = (ViewGroup) container.findViewById(entry.getKey());

            // Groups left empty after binding stay hidden, along with any header.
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
}
