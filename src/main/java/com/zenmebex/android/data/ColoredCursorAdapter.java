/*
 * Binds cursor rows through SimpleCursorAdapter's column-to-view mapping, but first paints each
 * row view's background from the color map's "bg" entry and, when a text color map is given, its
 * text colors.
 */
package com.zenmebex.android.data;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;

import java.util.Map;

/**
 * A SimpleCursorAdapter that sets a view's background color and text colors
 */
public class ColoredCursorAdapter extends SimpleCursorAdapter {

    ColorMap colorMap;
    Map<Integer, ColorMap.TextColor> textColorMap;

    /**
     * Starts with no cursor, so rows appear only once one is supplied later through the adapter's
     * cursor-swapping methods.
     */
    public ColoredCursorAdapter(ColorMap colorMap, Map<Integer, ColorMap.TextColor> textColorMap, Context context, int layout, String[] from, int[] to) {
        this(colorMap, textColorMap, context, layout, null, from, to);
    }

    public ColoredCursorAdapter(ColorMap colorMap, Map<Integer, ColorMap.TextColor> textColorMap, Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        this.colorMap = colorMap;
        this.textColorMap = textColorMap;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        view.setBackgroundColor(colorMap.getColor("bg"));
        // With a null text color map, text keeps the layout's colors, or those left by an earlier
        // bind of a recycled view.
        if(textColorMap != null) {
            UI.setTextColors(colorMap, view, textColorMap);
        }
        super.bindView(view, context, cursor);
    }
}
