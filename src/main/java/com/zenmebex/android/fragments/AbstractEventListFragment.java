/*
 * Base for event lists. Its loader queries getContentUri, which defaults to the gathering's
 * events, and adds the "approximated" column. Its adapter colors rows from the design, hides the
 * time for approximated events and lets a section manager decorate each row. Subclasses add query
 * pieces after the loader's defaults and may override getContentUri; the loader starts in
 * onActivityCreated, and clicks go to the loader by row id.
 */
package com.zenmebex.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.zenmebex.android.R;
import com.zenmebex.android.SupportListFragment;
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.loaders.EventListLoader;
import com.zenmebex.android.data.providers.EventProvider;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.widget.SectionManager;

import java.util.List;

abstract public class AbstractEventListFragment extends SupportListFragment {

  protected EventListLoader listLoader;
  protected int loaderId;

  abstract protected void prepareQuery(
    final Bundle bundle,
    final List<String> fields,
    final List<String> conditions,
    final List<String> conditionValues,
    final List<String> orderClauses
  );

  /**
   * Starts as SectionManager.NULL so the row and load callbacks need no null check; subclasses can
   * assign a real manager before loading.
   */
  protected SectionManager sectionManager = SectionManager.NULL;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    listLoader = new EventListLoader(getActivity(), getContentUri()) {
      @Override
      protected SimpleCursorAdapter createAdapter(Context context, int layoutID) {
        return new ColoredCursorAdapter(
          getGatheringDesign().getColors(), EVENT_LIST_TEXT_COLORS, context, layoutID, null,
          EVENT_DISPLAY_COLUMNS, EVENT_VIEW_IDS
        ) {
          @Override
          public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            CursorHelper c = new CursorHelper(cursor);

            // Approximated events hide their time; setting VISIBLE otherwise restores it on
            // recycled rows.
            view.findViewById(R.id.event_time).setVisibility(c.getBoolean("approximated") ? View.GONE : View.VISIBLE);
            sectionManager.updateView(view, cursor);
          }
        };
      }

      @Override
      protected void prepareQuery(
        final Bundle bundle,
        final List<String> fields,
        final List<String> conditions,
        final List<String> conditionValues,
        final List<String> orderClauses
      ) {
        super.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
        // Added after the loader defaults and before the subclass hook, so bindView can always
        // read this column.
        fields.add("approximated");
        AbstractEventListFragment.this.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The section manager receives the new cursor before the loader's own onLoadFinished runs.
        sectionManager.onLoadFinished(cursor);
        super.onLoadFinished(loader, cursor);
      }

    };

    setListAdapter(listLoader.getAdapter());
  }

  /**
   * Called from onCreate while the loader is built, so an override must work at that point.
   */
  protected Uri getContentUri() {
    return EventProvider.getContentUri(getGathering().getId());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A null divider together with a zero height removes the separators between rows.
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
  }

  @Override
  public void onActivityCreated(Bundle state) {
    super.onActivityCreated(state);

    // The id is generated in onActivityCreated and stored in loaderId before the loader is started
    // under it.
    loaderId = generateLoaderId();
    getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
  }

  @Override
  public void onListItemClick(ListView list, View item, int position, long id) {
    listLoader.onEventClicked(id);
  }

}
