/*
 * Narrows the event list by a text query and term ids, and groups rows into sections by day.
 * onCreate sets up the shared argument bundle and a section manager keyed on "day". onSearch and
 * onFilterChanged each update one key of that bundle and restart the loader, so search and term
 * filter stay combined. prepareQuery adds the day column and a selection clause with arguments for
 * each input that is set.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.activities.TermFilterActivity;
import com.zenmebex.android.widget.ValueSectionManager;

import java.util.List;

public class SearchableEventListFragment extends AbstractEventListFragment
        implements ISearchActionObserver, TermFilterActivity.ITermFilterListener {

    Bundle queryArgs;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than at declaration, so onSearch and onFilterChanged need
        // onCreate to have run.
        queryArgs = new Bundle(2);
        sectionManager = new ValueSectionManager("day");
    }

    public void onSearch(String searchTerms) {
        queryArgs.putString("query", searchTerms);
        getLoaderManager().restartLoader(loaderId, queryArgs, listLoader);
    }

    public void onFilterChanged(long[] termIds) {
        queryArgs.putLongArray("term_ids", termIds);
        getLoaderManager().restartLoader(loaderId, queryArgs, listLoader);
    }

    @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selectionParts,
                                          List<String> selectionArgs, List<String> sortParts) {

        // Added on every query, because the section manager made in onCreate is keyed on this
        // column.
        projection.add("day");

        String query = loaderArgs.getString("query");
        boolean hasQuery = !TextUtils.isEmpty(query);

        long[] termIds = loaderArgs.getLongArray("term_ids");
        boolean hasTerms = termIds != null && termIds.length > 0;

        if(hasQuery || hasTerms) {
            if(hasQuery) {
                // Matches text anywhere in search_index, speaker_names or location_name, or a term
                // name starting with it. There are four arguments in placeholder order: three
                // "%q%" and one "q%".
                selectionParts.add("(search_index LIKE ? " +
                                   "OR speaker_names LIKE ? " +
                                   "OR location_name LIKE ? " +
                                   "OR (SELECT COUNT(terms._id) FROM events_terms" +
                                   " JOIN terms ON events_terms.term_id = terms._id" +
                                   " AND events_terms.event_id = events._id" +
                                   " AND terms.name LIKE ?) > 0)");
                selectionArgs.add("%" + query + "%");
                selectionArgs.add("%" + query + "%");
                selectionArgs.add("%" + query + "%");
                selectionArgs.add(query + "%");
            }

            if(hasTerms) {
                String termIdsCsv = "";
                for(int i = 0; i < termIds.length; i++) {
                    termIdsCsv += (i > 0 ? "," : "") + String.valueOf(termIds[i]);
                }

                // Only events tagged with every selected term are kept. Ids {4,9} give HAVING
                // COUNT = 2, so both are needed. The ids are taken to be distinct.
                selectionParts.add("events._id IN (" +
                                   "  SELECT events._id" +
                                   "  FROM events" +
                                   "  LEFT OUTER JOIN events_terms fet ON events._id = fet.event_id" +
                                   "  LEFT OUTER JOIN terms ft ON fet.term_id = ft._id" +
                                   "  WHERE ft._id IN (" + termIdsCsv + ")" +
                                   " GROUP BY events._id HAVING COUNT(ft._id) = " + termIds.length + ")");
            }
        }
    }
}
