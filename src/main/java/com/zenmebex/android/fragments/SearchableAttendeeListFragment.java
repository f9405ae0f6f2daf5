/*
 * Narrows the attendee list by a text query and by a set of term ids, adding both to the query the
 * base class builds. onSearch and onFilterChanged each store a value in one shared Bundle and
 * restart the loader. A search therefore keeps the current term filter, and the other way round.
 * prepareQuery reads the bundle back and adds selection parts with matching arguments.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.activities.TermFilterActivity;

import java.util.List;

public class SearchableAttendeeListFragment extends AbstractAttendeeListFragment
                                            implements ISearchActionObserver, TermFilterActivity.ITermFilterListener {
    /**
     * Holds "query" and "term_ids" across restarts; each call replaces only its own key.
     */
    Bundle loaderArgs = new Bundle(2);
    
    
    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts, List<String> selectionArgs, List<String> sortParts) {
        String query = loaderArgs.getString("query");
        boolean hasQuery = !TextUtils.isEmpty(query);
        
        // Matches when search_index contains the query anywhere or a linked term's name starts
        // with it; "bio" matches index text "microbiology" or a term named "biochem". A null or
        // empty query adds nothing. Arguments go in placeholder order.
        if(hasQuery) {
            selectionParts.add("(search_index LIKE ? " +
                               "OR (SELECT COUNT(terms._id) FROM attendees_terms" +
                                   " JOIN terms ON attendees_terms.term_id = terms._id" +
                                                             " AND attendees_terms.attendee_id = attendees._id" +
                                                                 " AND terms.name LIKE ?) > 0)");

            selectionArgs.add("%" + query + "%");
            selectionArgs.add(query + "%");
        }

        long[] termIds = loaderArgs.getLongArray("term_ids");
        // A null or empty array adds no clause, so onFilterChanged with either clears the term
        // filter.
        if(termIds != null && termIds.length > 0) {
            String termIdsCsv = "";
            for(int i = 0; i < termIds.length; i++) {
                termIdsCsv += (i > 0 ? "," : "") + String.valueOf(termIds[i]);
            }

            // Counting matched terms against the number of ids keeps only attendees with every
            // selected term. Ids {3,7} give IN (3,7) and HAVING COUNT = 2, so an attendee with
            // only term 3 drops out. The ids are taken to be distinct.
            selectionParts.add("attendees._id IN (" +
                "  SELECT attendees._id" +
                "  FROM attendees" +
                "  LEFT OUTER JOIN attendees_terms fat ON attendees._id = fat.attendee_id" +
                "  LEFT OUTER JOIN terms ft ON fat.term_id = ft._id" +
                "  WHERE ft._id IN (" + termIdsCsv + ")" +
                " GROUP BY attendees._id HAVING COUNT(ft._id) = " + termIds.length + ")");
        }
    }

    public void onSearch(String searchTerms) {
        loaderArgs.putString("query", searchTerms);
        // Restarting drops the current load, so prepareQuery runs again with the updated bundle.
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }

    public void onFilterChanged(long[] termIds) {
        loaderArgs.putLongArray("term_ids", termIds);
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }
}
