/*
 * Builds a member list for the current gathering on MemberListLoader, reusing its query, display
 * columns, view ids and text colors. It adds per-row section handling through sectionManager and a
 * subclass query hook, starts the loader in onActivityCreated and passes row taps to the loader.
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
import com.zenmebex.android.data.loaders.MemberListLoader;
import com.zenmebex.android.widget.SectionManager;

import java.util.List;

public abstract class AbstractMemberListFragment extends SupportListFragment {
    /**
     * Defaults to SectionManager.NULL so the row and load callbacks can call it without null
     * checks.
     */
    protected SectionManager sectionManager = SectionManager.NULL;
    protected MemberListLoader listLoader;
    protected int loaderId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listLoader = new MemberListLoader(getActivity(), getGathering()) {
            @Override protected SimpleCursorAdapter createAdapter(Context context, int resourceId) {
                // Colors, column names and view ids come from names visible inside the
                // MemberListLoader subclass, so columns and views stay matched there.
                return new ColoredCursorAdapter(getGatheringDesign().getColors(), MEMBER_LIST_TEXT_COLORS, context, resourceId, null, MEMBER_DISPLAY_COLUMNS, MEMBER_VIEW_IDS) {
                    @Override public void bindView(View view, Context context, Cursor cursor) {
                        super.bindView(view, context, cursor);
                        // Runs after the default binding so sectionManager works on an already
                        // filled row.
                        sectionManager.updateView(view, cursor);
                    }
                };
            }

            @Override protected void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder) {
                // The loader's own query is built first, and then the subclass hook sees and
                // extends that base projection and sort.
                super.prepareQuery(loaderArgs, projection, selection, selectionArgs, sortOrder);
                AbstractMemberListFragment.this.prepareQuery(loaderArgs, projection, selection, selectionArgs, sortOrder);
            }

            @Override public void onLoadFinished(Loader <Cursor> loader, Cursor data) {
                // sectionManager gets the new cursor before the base loader's handling runs.
                sectionManager.onLoadFinished(data);
                super.onLoadFinished(loader, data);
            }
        };
        setListAdapter(listLoader.getAdapter());
    }

    protected abstract void prepareQuery(Bundle loaderArgs, List<String> projection, List<String> selection, List<String> selectionArgs, List<String> sortOrder);

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loaderId = generateLoaderId();
        getLoaderManager().initLoader(loaderId, getArguments(), listLoader);
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        // Unlike the exhibitor and task lists, what a tap does is left to the loader, which
        // receives the member's row id.
        listLoader.onMemberClicked(id);
    }
}
