/*
 * Narrows a task list by a free-text query and by a set of term ids, both kept in one shared
 * Bundle. onSearch and onFilterChanged each overwrite only their own key in loaderArgs and restart
 * the same loader, so a new search keeps the current term filter and a new filter keeps the query.
 * prepareQuery then turns whichever of the two keys are present into extra WHERE clauses.
 */
package com.zenmebex.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.activities.TermFilterActivity;

import java.util.List;

public class SearchableTaskListFragment extends AbstractTaskListFragment implements ISearchActionObserver,
                                                                                    TermFilterActivity.ITermFilterListener {
  /**
   * Lives as long as the fragment, so each restart carries both the latest "query" and the latest
   * "term_ids" together.
   */
  Bundle loaderArgs = new Bundle(2);

  @Override
  public void onSearch(String text) {
    loaderArgs.putString("query", text);
    getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
  }

  @Override
  public void onFilterChanged(long[] termIds) {
    loaderArgs.putLongArray("term_ids", termIds);
    getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
  }

  @Override
  protected void prepareQuery(Bundle args, List<String> columns, List<String> where, List<String> whereArgs,
                              List<String> orderBy) {
    // A null or empty query adds no text condition at all.
    final String query = args.getString("query");
    final boolean freeText = !TextUtils.isEmpty(query);

    if (freeText) {
      where.add("(name LIKE ? OR (SELECT COUNT(terms._id) FROM tasks_terms JOIN terms ON tasks_terms.term_id = terms._id AND tasks_terms.task_id = tasks._id AND terms.name LIKE ?) > 0)");
      // The argument order must match the two placeholders: the task name matches anywhere, a term
      // name only as a prefix; "ab" gives "%ab%" then "ab%".
      whereArgs.add("%"+query+"%");
      whereArgs.add(query+"%");
    }

    final long[] termIds = args.getLongArray("term_ids");

    // Null or empty ids leave the result unfiltered by terms.
    if (termIds != null && termIds.length > 0) {
      // Builds a comma list such as {3,7} to "3,7"; the values are longs, so they are inlined into
      // the SQL rather than bound.
      String joinedTermIds = "";
      for (int i = 0; i < termIds.length; i++) {
        joinedTermIds += (i > 0 ? "," : "") + String.valueOf(termIds[i]);
      }

      // only tasks that carry every one of the selected terms
      where.add(
          "tasks._id IN ("+
          "  SELECT tasks._id"+
          "  FROM tasks"+
          "  LEFT OUTER JOIN tasks_terms ftt ON tasks._id = ftt.task_id"+
          "  LEFT OUTER JOIN terms ft ON ftt.term_id = ft._id"+
          "  WHERE ft._id IN ("+joinedTermIds+") GROUP BY tasks._id HAVING COUNT(ft._id) = "+termIds.length+
          ")"
      );
    }
  }
}
