/*
 * Filters the leaderboard list to rows whose search_index contains the text query. onSearch stores
 * the query in a bundle and restarts the loader, and prepareQuery turns it into a LIKE clause.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;

import java.util.List;

public class SearchableLeaderboardFragment extends AbstractBadgedAttendeeListFragment implements ISearchActionObserver {
    
    Bundle loaderArgs = new Bundle(1);
    
    
    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts,
                                          List<String> selectionArgs, List<String> sortParts) {
        String query = loaderArgs.getString("query");
        boolean hasQuery = !TextUtils.isEmpty(query);
        
        // A null or empty query adds nothing and shows every row; otherwise "%q%" matches the
        // query anywhere in search_index.
        if (hasQuery) {
            selectionParts.add("search_index" +
                               " LIKE ?");
            selectionArgs.add("%" + query + "%");
        }
    }

    
    public void onSearch(String searchTerms) {
        loaderArgs.putString("query", searchTerms);
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }

}
