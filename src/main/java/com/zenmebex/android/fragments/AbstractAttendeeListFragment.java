/*
 * Base for attendee list screens. It builds an attendee loader whose adapter colors rows from the
 * gathering design and lets a section manager decorate each row, while subclasses add their own
 * query pieces through prepareQuery. The loader and its adapter are set up in onCreate, and the
 * loader is started in onActivityCreated under a freshly generated id. Row clicks are passed to
 * the loader by row id.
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
import com.zenmebex.android.data.ColoredCursorAdapter;
import com.zenmebex.android.data.loaders.AttendeeListLoader;
import com.zenmebex.android.widget.SectionManager;

import java.util.List;

abstract public class AbstractAttendeeListFragment extends SupportListFragment {

      protected AttendeeListLoader listLoader;
      protected int loaderId;

      /**
       * Subclasses append fields, conditions, bind values and ordering to these lists; the
       * loader's defaults are already in them when this runs.
       */
      protected abstract void prepareQuery(
        final Bundle bundle,
        final List<String> fields,
        final List<String> conditions,
        final List<String> conditionValues,
        final List<String> orderClauses
      );

      /**
       * Starts as SectionManager.NULL so bindView and onLoadFinished can call it without a null
       * check; subclasses can assign a real manager before the list loads.
       */
      protected SectionManager sectionManager = SectionManager.NULL;

      @Override
      public void onCreate(Bundle state) {
        super.onCreate(state);

        listLoader = new AttendeeListLoader(getActivity(), getGathering()) {
          @Override
          protected SimpleCursorAdapter createAdapter(Context context, int layoutID) {
            return new ColoredCursorAdapter(
              getGatheringDesign().getColors(), ATTENDEE_LIST_TEXT_COLORS, context, layoutID, null,
              ATTENDEE_DISPLAY_COLUMNS, ATTENDEE_VIEW_IDS
            ) {
              @Override
              public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // The section manager works on the row only after the base adapter has bound and
                // colored it.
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
            // The loader's own defaults go in first, then the subclass adds to the same lists.
            super.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
            AbstractAttendeeListFragment.this.prepareQuery(bundle, fields, conditions, conditionValues, orderClauses);
          }

          @Override
          public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The section manager receives the new cursor before the loader's own onLoadFinished
            // runs.
            sectionManager.onLoadFinished(cursor);
            super.onLoadFinished(loader, cursor);
          }
        };

        setListAdapter(listLoader.getAdapter());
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
        // The id is generated in onActivityCreated and stored in loaderId so the loader can be
        // looked up under the same id.
        loaderId = generateLoaderId();

        getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
      }

      @Override
      public void onListItemClick(ListView list, View item, int position, long id) {
        // The id is the row id supplied by the list, not the position.
        listLoader.onAttendeeClicked(id);
      }

    }
