/*
 * Binds the first row of a Cursor into a single view inflated from a layout, in the manner of
 * SimpleCursorAdapter but for one item. swapCursor takes a new cursor, closes the previous one and
 * calls bindView. bindView applies colors, then copies each column named in from into the view
 * whose id sits at the same index in to. An optional ViewBinder may handle any column itself.
 */
package com.zenmebex.android.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.widget.WebImageView;

import java.util.Map;

public class SimpleViewAdapter {
    Context context;
    Cursor cursor;
    View view;
    int[] to;
    String[] from;
    ColorMap colorMap;
    Map<Integer, ColorMap.TextColor> textColorMap;
    SimpleCursorAdapter.ViewBinder viewBinder;

    public SimpleViewAdapter(Context activity, int layout, ColorMap colorMap, Map<Integer, ColorMap.TextColor>
            textColorMap, String[] from, int[] to) {
        this.context = activity;
        this.colorMap = colorMap;
        this.textColorMap = textColorMap;
        this.from = from;
        this.to = to;
        // Inflated once, without a parent; the same view is reused for every cursor.
        view = LayoutInflater.from(context).inflate(layout, null);
    }

    public View getView() {
        return view;
    }

    public void setViewBinder(SimpleCursorAdapter.ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    /**
     * from and to are paired by index, so to must be at least as long as from.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        view.setBackgroundColor(colorMap.getColor("bg"));

        if (textColorMap != null) {
            UI.setTextColors(colorMap, view, textColorMap);
        }

        for (int i = 0; i < from.length; i++) {
            View columnView = view.findViewById(to[i]);
            int columnIndex = cursor.getColumnIndex(from[i]);

            boolean bound = false;
            if (viewBinder != null) {
                // A binder that returns true has handled the view itself, and the default binding
                // below is skipped.
                bound = viewBinder.setViewValue(columnView, cursor, columnIndex);
            }

            if (!bound) {
                String columnValue = cursor.getString(columnIndex);

                // A null column value hides its view, so an empty field takes no space.
                if (columnValue != null) {
                    columnView.setVisibility(View.VISIBLE);

                    // Views are tried in the order TextView, WebImageView, WebView. A WebView is
                    // filled only when the context is the app's Activity. Any other view,
                    // including a WebView under another context, throws.
                    if (columnView instanceof TextView) {
                        ((TextView)columnView).setText(columnValue);
                    }
                    else if (columnView instanceof WebImageView) {
                        ((WebImageView)columnView).setImageURL(columnValue);
                    }
                    else if (columnView instanceof WebView && context instanceof Activity) {
                        WebViews.displayFragment((Activity) context, (WebView) columnView, columnValue);
                    }
                    else {
                        throw new IllegalStateException(columnView.getClass().getName() +
                                " is not a view that can be bounds by this SimpleViewAdapter");
                    }
                } else {
                    columnView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The adapter owns its cursors: the previous one is closed here, so callers must not keep
     * using it. A null or empty cursor hides every target view instead of binding.
     */
    public void swapCursor(Cursor newCursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = newCursor;

        if (cursor != null && cursor.moveToFirst()) {
            bindView(view, context, cursor);
        } else {
            for (int id : to) {
                view.findViewById(id).setVisibility(View.GONE);
            }
        }
    }
}
