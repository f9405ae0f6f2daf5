/*
 * A horizontal button that shows an icon and a label, and can swap the icon for a progress spinner
 * while work runs. The icon and label take the color map's button text color. The background comes
 * from the color map, with a highlighted and a normal color, and every background change re-tints
 * the spinner black or white to contrast with it. The label is stored separately from the text
 * view so it can be restored when the spinner is hidden. Each button starts hidden, so callers
 * must make it visible.
 */
package com.zenmebex.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;

@SuppressLint("ViewConstructor")
public class ActionButton extends LinearLayout {
    private final ImageView iconView;
    private final TextView labelView;
    private ProgressBar progressBar;
    private String label;
    private ColorMap colorMap;

    public ActionButton(final Context context, ColorMap colorMap, int imageRes, String label) {
        super(context);
        // Inflates the layout into this view itself; the findViewById calls below depend on it.
        inflate(getContext(), R.layout.action_button, this);
        this.setColorMap(colorMap);
        this.setOrientation(HORIZONTAL);
        // Width 0 with weight 1 makes sibling buttons share the row width equally.
        this.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        iconView = (ImageView) findViewById(R.id.icon);
        labelView = (TextView) findViewById(R.id.label);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        iconView.setImageResource(imageRes);
        if (label != null) {
            setLabel(label);
        }

        int textColor = colorMap.getColor(ColorMap.TextColor.BUTTON.colorName);
        labelView.setTextColor(textColor);

        // mutate() gives this icon its own drawable state, so the tint does not reach other users
        // of the same image resource.
        Drawable drawable = iconView.getDrawable().mutate();
        drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        // Starts hidden; callers must set VISIBLE.
        setVisibility(GONE);
    }

    public void showProgressBar(String progressBarText) {
        // The progress text replaces the label on screen only; the stored label is kept for
        // hideProgressBar.
        labelView.setText(progressBarText);
        progressBar.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        iconView.setVisibility(GONE);
        setClickable(false);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(GONE);
        iconView.setVisibility(VISIBLE);
        labelView.setText(label);
        setClickable(true);
    }

    public void setLabel(String label) {
        this.label = label;
        // While the spinner is showing, a new label is only stored and appears when
        // hideProgressBar restores it.
        if (progressBar.getVisibility() != VISIBLE) {
            labelView.setText(label);
        }
    }

    public void setHighlighted(boolean highlighted) {
        // Needs setColorMap to have stored a map, which the constructor does.
        setBackgroundColor(colorMap.getColor(highlighted ? "action" : "button_bg"));
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable().mutate();
        if (indeterminateDrawable != null) {
            // Black spinner on a light background, white on a dark one.
            int progressBarColor = UI.isLightColor(color) ? 0xff000000 : 0xffffffff;
            indeterminateDrawable.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setColorMap(ColorMap colorMap) {
        this.colorMap = colorMap;
    }
}
