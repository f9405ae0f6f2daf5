/*
 * Lists the active gathering's speakers, split into sections by "group_name", and reloads them
 * when a search is made. onCreate builds the loader and adapter, onActivityCreated starts the
 * loader with the fragment arguments and stores its id, and onSearch restarts that same id with a
 * query. Each loaded cursor goes to the section manager before the adapter, and bindView asks the
 * manager to update every row it draws.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.action_providers.ISearchActionObserver;
import com.zenmebex.android.data.loaders.SpeakerListLoader;
import com.zenmebex.android.data.providers.SpeakerProvider;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.SectionManager;
import com.zenmebex.android.widget.StaticListView;
import com.zenmebex.android.widget.ValueSectionManager;

import java.util.List;

public class SpeakerListFragment extends SupportListFragment implements ISearchActionObserver {

  protected SpeakerListLoader              listLoader;
  /**
   * Shared by onLoadFinished and bindView: it reads each new cursor and then decorates rows from
   * that result.
   */
  protected SectionManager                 sectionManager = new ValueSectionManager("group_name");
  /**
   * Stays 0 until onActivityCreated sets it; onSearch restarts whatever id it holds.
   */
  int                                      loaderId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    listLoader = new SpeakerListLoader(getActivity(), getGathering(), SpeakerProvider.getContentUri(getGathering()
                                                                                                        .getId())) {
      protected SimpleCursorAdapter createAdapter(Context context, int layout) {
        return new StaticListView.SimpleCursorAdapter(context, layout, null, SPEAKER_DISPLAY_COLUMNS,
                                                      SPEAKER_VIEW_IDS, 0) {
          @Override
          public void bindView(View view, Context context, Cursor c) {
            UI.setTextColors(getGatheringDesign().getColors(), view, SPEAKER_LIST_TEXT_COLORS);
            super.bindView(view, context, c);
            // Runs after the base binding so section changes are applied on top of the filled row.
            sectionManager.updateView(view, c);
          }
        };
      }

      @Override
      protected void prepareQuery(Bundle args, List<String> columns, List<String> where, List<String> whereArgs,
                                  List<String> orderBy) {
        // Added before the base call, so this ordering comes first. In SQLite numbers sort before
        // text, so if featured_position holds numbers, speakers without one (mapped to 'a') follow
        // the featured ones, each group then ordered by sort_name.
        orderBy.add("COALESCE(featured_position,'a'), sort_name ASC");
        super.prepareQuery(args, columns, where, whereArgs, orderBy);
      }

      @Override
      public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The section manager sees the cursor before the adapter, so sections are ready when rows
        // are bound.
        sectionManager.onLoadFinished(cursor);
        super.onLoadFinished(cursorLoader, cursor);
      }
    };

    setListAdapter(listLoader.getAdapter());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Removing both the divider and its height leaves rows touching.
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    loaderId = generateLoaderId();
    getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    listLoader.onSpeakerClicked(id);
  }

  @Override
  public void onSearch(String text) {
    // A fresh Bundle replaces the fragment arguments, so only "query" reaches the restarted
    // loader.
    Bundle loaderArgs = new Bundle(1);
    loaderArgs.putString("query", text);
    getLoaderManager().restartLoader(loaderId, loaderArgs, listLoader);
  }
}
