/*
 * Shows only events of type "poster", with the event list's search, term filter and day sections
 * added on top.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;

import java.util.List;

public class SearchablePosterListFragment extends SearchableEventListFragment {

    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts,
                                          List<String> selectionArgs, List<String> sortParts) {

        // Added before super so this clause and its argument sit ahead of the search ones, keeping
        // both lists in the same order.
        selectionParts.add("event_type = ?");
        selectionArgs.add("poster");

        super.prepareQuery(loaderArgs, projection, selectionParts, selectionArgs, sortParts);
    }
}
