/*
 * Supplies an indeterminate ProgressBar as a menu item's action view and tints its spinner
 * drawable with a fixed opaque color.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ActionProvider;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarActionProvider extends ActionProvider {

    private Context context;

    public ProgressBarActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View onCreateActionView() {
        ProgressBar pb = new ProgressBar(context);
        Drawable drawable = pb.getIndeterminateDrawable();
        if (drawable != null) {
            // SRC_ATOP keeps the drawable's own alpha shape and replaces only its color; the tint
            // is skipped when the bar has no indeterminate drawable.
            drawable.setColorFilter(0xFFDDDDDD, PorterDuff.Mode.SRC_ATOP);
        }
        return pb;
    }
}
