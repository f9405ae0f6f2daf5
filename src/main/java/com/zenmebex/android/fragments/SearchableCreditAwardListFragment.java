/*
 * Filters the credit award list to rows whose event_name contains the text query. onSearch stores
 * the query in a bundle and restarts the loader, and prepareQuery turns it into a LIKE clause.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;

import java.util.List;

public class SearchableCreditAwardListFragment extends AbstractCreditAwardListFragment implements ISearchActionObserver {
    
    Bundle loaderArgs = new Bundle(1);
    
    
    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts,
                                          List<String> selectionArgs, List<String> sortParts) {
        String query = loaderArgs.getString("query");
        boolean hasQuery = !TextUtils.isEmpty(query);
        
        // A null or empty query adds nothing, so searching "" shows every row again; "%q%" matches
        // the query anywhere in event_name.
        if (hasQuery) {
        	selectionParts.add("event_name" +
                                " LIKE ?");
            selectionArgs.add("%" + query + "%");
        }
    }

    
    public void onSearch(String searchTerms) {
        loaderArgs.putString("query", searchTerms);
        getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
    }

}
