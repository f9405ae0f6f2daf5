package com.zenmebex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A horizontal row of ActionButtons; each button takes an equal share of the width.
 */
public class ActionButtonBar extends LinearLayout {

    public ActionButtonBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ActionButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Buttons are appended in call order; a button stays hidden until its owner makes it visible.
     */
    public void addButton(ActionButton button) {
        addView(button);
    }
}
