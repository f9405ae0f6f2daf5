/*
 * Narrows the exhibitor list by a text query and term ids. One shared bundle holds both, so
 * onSearch and onFilterChanged each change one key and restart the loader without losing the
 * other. prepareQuery reads the bundle back and adds a clause with arguments for each input that
 * is set.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.activities.TermFilterActivity;

import java.util.List;

public class SearchableExhibitorListFragment extends AbstractExhibitorListFragment
        implements ISearchActionObserver, TermFilterActivity.ITermFilterListener {
    /**
     * Holds "query" and "term_ids" across restarts.
     */
    Bundle loaderArgs = new Bundle(2);

    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts,
                                          List<String> selectionArgs, List<String> sortParts) {

        String query = loaderArgs.getString("query");
        boolean hasQuery = !TextUtils.isEmpty(query);

        if(hasQuery) {
            // Three placeholders in order: search_index and location_name contain the query, or a
            // term name starts with it; "hall" matches location "Main Hall".
            selectionParts.add("(search_index LIKE ? " +
                               "OR location_name LIKE ? " +
                               "OR (SELECT COUNT(terms._id) FROM exhibitors_terms" +
                                   " JOIN terms ON exhibitors_terms.term_id = terms._id" +
                                                            " AND exhibitors_terms.exhibitor_id = exhibitors._id" +
                                                                " AND terms.name LIKE ?) > 0)");
            selectionArgs.add("%" + query + "%");
            selectionArgs.add("%" + query + "%");
            selectionArgs.add(query + "%");
        }

        long[] termIds = loaderArgs.getLongArray("term_ids");
        // A null or empty array adds no clause, which clears the term filter.
        if(termIds != null && termIds.length > 0) {
            String termIdsCsv = "";
            for(int i = 0; i < termIds.length; i++) {
                termIdsCsv += (i > 0 ? "," : "") + String.valueOf(termIds[i]);
            }

            // Keeps only exhibitors tagged with every selected id: {2,5,8} gives HAVING COUNT = 3.
            // The ids are taken to be distinct.
            selectionParts.add("exhibitors._id IN (" +
                "  SELECT exhibitors._id" +
                "  FROM exhibitors" +
                "  LEFT OUTER JOIN exhibitors_terms fet ON exhibitors._id = fet.exhibitor_id" +
                "  LEFT OUTER JOIN terms ft ON fet.term_id = ft._id" +
                "  WHERE ft._id IN (" + termIdsCsv + ")" +
                " GROUP BY exhibitors._id HAVING COUNT(ft._id) = " + termIds.length + ")");
        }
    }

    public void onSearch(String searchTerms) {
        loaderArgs.putString("query", searchTerms);
        // The loader restarts so prepareQuery sees the new query together with any stored term
        // ids.
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }

    public void onFilterChanged(long[] termIds) {
        loaderArgs.putLongArray("term_ids", termIds);
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }

}
