/*
 * LinearLayout that shows every item of a ListAdapter as a direct child, with no view recycling,
 * and rebuilds all children whenever the adapter reports a change. setAdapter attaches one shared
 * DataSetObserver and triggers an immediate build. Each item sits in a clickable wrapper that
 * reports its position to an OnListItemClickListener. The nested SimpleCursorAdapter resolves its
 * column names against each cursor it is given.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.zenmebex.android.R;

public class StaticListView extends LinearLayout {

    /**
     * Keeps the column names passed as from, so that swapCursor can map them to the new cursor's
     * indices.
     */
    public static class SimpleCursorAdapter extends android.support.v4.widget.SimpleCursorAdapter {

        final String[] originalFrom;

        @SuppressWarnings("deprecation")
        public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            this(context, layout, c, from, to, 0);
        }

        @SuppressWarnings("deprecation")
        public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.originalFrom = from;
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            if (c != null) {
                int originalFromLength = originalFrom.length;
                if (mFrom == null || mFrom.length != originalFromLength) {
                    mFrom = new int[originalFromLength];
                }

                for (int i = 0; i < originalFromLength; i++) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a named column is
                    // missing, so every cursor passed here must contain all the from columns.
                    mFrom[i] = c.getColumnIndexOrThrow(originalFrom[i]);
                }
            } else {
                // A null cursor drops the index mapping before the superclass swaps the cursor
                // out.
                mFrom = null;
            }

            return super.swapCursor(c);
        }
    }

    public interface OnListItemClickListener {
        void onListItemClick(StaticListView l, View v, int position, long id);
    }

    ListAdapter adapter;
    DataSetObserver dataSetObserver;
    OnListItemClickListener onItemClickListener;

    public StaticListView(Context context) {
        super(context);
    }

    public StaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        // The observer is created once and reused, so the old adapter can be unregistered with the
        // same instance.
        if (dataSetObserver == null) {
            dataSetObserver = new AdapterDataSetObserver();
        }

        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;
        // The adapter must be non-null. onChanged is then called directly, so the children appear
        // without waiting for a change notification.
        this.adapter.registerDataSetObserver(dataSetObserver);

        dataSetObserver.onChanged();
    }

    public void setOnItemClickListener(OnListItemClickListener listener) {
        onItemClickListener = listener;
    }

    public Object getItemAtPosition(int position) {
        // Returns null when there is no adapter or the position is negative; positions past the
        // end are passed to the adapter as they are.
        return adapter != null && position >= 0 ? adapter.getItem(position) : null;
    }

    class AdapterDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Every change discards all children and rebuilds them; with count 3 the layout holds
            // item 0, divider, item 1, divider, item 2, five views in all.
            removeAllViews();
            final int count = adapter.getCount();
            if (count > 0) {
                final int dividerHeight = getResources().getDimensionPixelSize(R.dimen.list_divider_height);
                final int dividerColor = getResources().getColor(R.color.list_divider);
                final ViewGroup.LayoutParams dividerLayoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
                for (int i = 0; i < count; i++) {
                    final int position = i;
                    if (position > 0) {
                        View divider = new View(getContext());
                        divider.setId(R.id.separator_line);
                        divider.setBackgroundColor(dividerColor);
                        divider.setLayoutParams(dividerLayoutParams);
                        addView(divider);
                    }
                    LinearLayout wrapper = new LinearLayout(getContext());
                    wrapper.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onItemClickListener != null) {
                                // The view passed on is the wrapper, and the id is read from the
                                // adapter at click time for the captured position.
                                onItemClickListener.onListItemClick(StaticListView.this, v, position, adapter.getItemId(position));
                            }
                        }
                    });
                    addView(wrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    // No convert view is passed, so every item view is created anew on each
                    // rebuild.
                    View itemView = adapter.getView(i, null, StaticListView.this);
                    wrapper.addView(itemView);
                }
            }
        }
    }
}
