/*
 * Shows the events of one speaker, taken from the activity intent's "speaker_id" extra, in a
 * StaticListView that hides itself when empty. onCreateView must run first because
 * onActivityCreated hands the loader's adapter to listView. onActivityCreated builds the loader on
 * the events URI for the active gathering and that speaker, then starts it with the same speaker
 * id in its args. Clicks pass the row id to the loader.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.R;
import com.zenmebex.android.data.loaders.EventListLoader;
import com.zenmebex.android.data.providers.SpeakerProvider;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.StaticListView;

import java.util.List;

public class SpeakerEventsListFragment extends Fragment implements StaticListView.OnListItemClickListener {
  EventListLoader listLoader;
  long             speakerId;

  StaticListView listView;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // A missing extra yields 0.
    speakerId = getActivity().getIntent().getLongExtra("speaker_id", 0);

    listLoader = new EventListLoader(getActivity(), SpeakerProvider.getEventsUri(getActiveGathering().getId(), speakerId)) {

      protected SimpleCursorAdapter createAdapter(Context context, int layout) {
        return new StaticListView.SimpleCursorAdapter(context, layout, null, SPEAKER_EVENT_DISPLAY_COLUMNS,
                                                      EVENT_VIEW_IDS) {
          @Override
          public void bindView(View view, Context context, Cursor c) {
            // Colors are applied before the base binding fills the views, and the speakers view is
            // hidden afterwards since every row belongs to this one speaker.
            UI.setTextColors(getGatheringDesign().getColors(), view, EventListLoader.EVENT_LIST_TEXT_COLORS);
            super.bindView(view, context, c);
            view.findViewById(R.id.event_list_speakers).setVisibility(View.GONE);
          }
        };
      }

      @Override
      protected void prepareQuery(Bundle args, List<String> columns, List<String> where, List<String> whereArgs,
                                  List<String> orderBy) {
        // The base conditions come first; the speaker filter reads its id from the args built
        // below, which hold the same speakerId.
        super.prepareQuery(args, columns, where, whereArgs, orderBy);
        columns.add("day_time");
        where.add("speaker_id = ?");
        whereArgs.add(String.valueOf(args.getLong("speaker_id")));
      }

      @Override
      public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Visibility is set before the base class takes the cursor; a zero-row result hides the
        // whole list.
        SpeakerEventsListFragment.this.listView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
        super.onLoadFinished(cursorLoader, cursor);
      }
    };

    listView.setAdapter(listLoader.getAdapter());

    Bundle loaderArgs = new Bundle();
    loaderArgs.putLong("speaker_id", speakerId);

    getLoaderManager().initLoader(generateLoaderId(), loaderArgs, listLoader);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    View view = layoutInflater.inflate(R.layout.speaker_events_fragment, viewGroup, false);
    // The list is looked up by the platform list id, so the inflated layout has to provide it.
    listView = (StaticListView) view.findViewById(android.R.id.list);
    UI.addInsetStyle(listView, getGatheringDesign().getColors());
    listView.setOnItemClickListener(this);

    return view;
  }

  @Override
  public void onListItemClick(StaticListView l, View view, int position, long id) {
    listLoader.onEventClicked(id);
  }
}
