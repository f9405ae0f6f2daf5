/*
 * Base for views that show one announcement in a vertical, full-width, padded column. The
 * constructor fixes the layout and then calls the subclass's buildView. Subclasses fill their
 * child views from a cursor row in bindView and apply colors in setColors.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;

public abstract class AnnouncementView extends LinearLayout {
    public AnnouncementView(Context context) {
        super(context);

        this.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.TOP);
        this.setOrientation(LinearLayout.VERTICAL);
        int paddingPixels = UI.px(context, 5);
        this.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

        // Runs before the subclass constructor body and its field initializers, so buildView must
        // not rely on subclass fields being set yet.
        this.buildView();
    }

    protected abstract void buildView();

    public abstract void bindView(CursorHelper c);

    public abstract void setColors(ColorMap colorMap);
}
