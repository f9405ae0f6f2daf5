/*
 * Narrows the member list by a text query and term ids held in one shared bundle. onSearch and
 * onFilterChanged each replace one key and restart the loader, so search and term filter stay
 * combined. prepareQuery reads the bundle back and adds a selection part with matching arguments
 * for each input that is set.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.activities.TermFilterActivity;

import java.util.List;

public class SearchableMemberListFragment extends AbstractMemberListFragment
                                          implements ISearchActionObserver, TermFilterActivity.ITermFilterListener {
    /**
     * Holds "query" and "term_ids" across restarts.
     */
    Bundle loaderArgs = new Bundle(2);
    
    
    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts,
                                          List<String> selectionArgs, List<String> sortParts) {
        String query = loaderArgs.getString("query");
        boolean hasQuery = !TextUtils.isEmpty(query);
        
        // Matches search_index containing the query, or a linked term name starting with it; two
        // arguments in placeholder order, "%q%" then "q%".
        if(hasQuery) {
            selectionParts.add("(search_index LIKE ? " +
                               "OR (SELECT COUNT(terms._id) FROM members_terms" +
                                   " JOIN terms ON members_terms.term_id = terms._id" +
                                                            " AND members_terms.member_id = members._id" +
                                                                " AND terms.name LIKE ?) > 0)");

            selectionArgs.add("%" + query + "%");
            selectionArgs.add(query + "%");
        }

        long[] termIds = loaderArgs.getLongArray("term_ids");
        // A null or empty array adds no clause, so passing either clears the filter.
        if(termIds != null && termIds.length > 0) {
            String termIdsCsv = "";
            for(int i = 0; i < termIds.length; i++) {
                termIdsCsv += (i > 0 ? "," : "") + String.valueOf(termIds[i]);
            }

            // Keeps members tagged with every selected term: ids {1,6} need HAVING COUNT = 2. The
            // ids are taken to be distinct.
            selectionParts.add("members._id IN (" +
                "  SELECT members._id" +
                "  FROM members" +
                "  LEFT OUTER JOIN members_terms fat ON members._id = fat.member_id" +
                "  LEFT OUTER JOIN terms ft ON fat.term_id = ft._id" +
                "  WHERE ft._id IN (" + termIdsCsv + ")" +
                " GROUP BY members._id HAVING COUNT(ft._id) = " + termIds.length + ")");
        }
    }

    
    public void onSearch(String searchTerms) {
        loaderArgs.putString("query", searchTerms);
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }

    
    public void onFilterChanged(long[] termIds) {
        loaderArgs.putLongArray("term_ids", termIds);
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }
}
