/*
 * Binds a column string into the TextView of a shared layout. It applies a design text colour,
 * optional single-line ellipsizing and an optional icon tinted with the action colour. The icon
 * constructor leaves textColor null, which bindView maps to BODY. The colour constructors leave
 * iconId at 0, which means no icon.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.UI;

public class TextFieldDescriptor extends FieldDescriptor {
	/**
	 * When true, the value is kept to one line and cut with a trailing ellipsis.
	 */
	private boolean singleLine;
    /**
     * Drawable resource id; zero or negative means no icon is drawn.
     */
    private int iconId;
    private ColorMap.TextColor textColor;

	public TextFieldDescriptor(String columnName, int viewGroupID, boolean isReducedText) {
        this(columnName, viewGroupID, isReducedText, ColorMap.TextColor.BODY);
	}

    public TextFieldDescriptor(String columnName, int viewGroupID, boolean isReducedText, int iconId) {
        super(columnName, R.layout.text_field_descriptor, viewGroupID);
        this.iconId = iconId;
        this.singleLine = isReducedText;
    }

    public TextFieldDescriptor(String columnName, int viewGroupID, boolean isReducedText, ColorMap.TextColor textColor) {
        super(columnName, R.layout.text_field_descriptor, viewGroupID);
        this.textColor = textColor;
        this.singleLine = isReducedText;
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void bindView(Context context, GatheringDesign design, View view, String value) {
        ColorMap colors = design.getColors();
		TextView valueView = (TextView) view.findViewById(R.id.value);
        // A null textColor falls back to BODY, which covers descriptors built through the icon
        // constructor.
        UI.setTextColor(colors, valueView, textColor != null ? textColor : ColorMap.TextColor.BODY);

		if (this.singleLine) {
			valueView.setSingleLine(true);
			valueView.setEllipsize(TextUtils.TruncateAt.END);
		}

        if (iconId > 0) {
            // mutate gives this drawable its own state, so tinting it does not recolour other
            // users of the same resource.
            Drawable drawable = ApiCompatability.getDrawable(context, iconId, null).mutate();
            drawable.setBounds(0, 0, 40, 40);
            UI.setIconColor(colors, drawable, ColorMap.TextColor.ACTION);
            valueView.setCompoundDrawablePadding(Math.round(context.getResources().getDimension(R.dimen.xlarge_padding)));
            // The arguments are left, top, right and bottom, so the icon sits on the right of the
            // text.
            valueView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }

		valueView.setText(value);
		// Centres the text vertically, and with it the icon beside it.
		valueView.setGravity(Gravity.CENTER_VERTICAL);
	}
}
