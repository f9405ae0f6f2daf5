/*
 * Adds a label to the text-field binding. The label comes from either a literal string or a string
 * resource id and is coloured with the design's tertiary text colour; TextFieldDescriptor then
 * binds the value itself.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.UI;

public class LabeledTextFieldDescriptor extends TextFieldDescriptor {
	/**
	 * Holds the literal label; with a resource id it is overwritten on each bind by the resolved
	 * string.
	 */
	private String label;
	private int labelId;

	/**
	 * This constructor leaves labelId at 0 and sets no icon; the text colour becomes BODY.
	 */
	public LabeledTextFieldDescriptor(String columnName, String label, int viewGroupID, boolean isReducedText) {
		super(columnName, viewGroupID, isReducedText);
		this.label = label;
	}

	/**
	 * Passes iconId 0, which TextFieldDescriptor treats as no icon.
	 */
	public LabeledTextFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText) {
        this(columnName, labelId, viewGroupID, isReducedText, 0);
	}

    public LabeledTextFieldDescriptor(String columnName, int labelId, int viewGroupID, boolean isReducedText, int iconId) {
        super(columnName, viewGroupID, isReducedText, iconId);
		this.labelId = labelId;
	}

	@Override
	protected void bindView(Context context, GatheringDesign design, View view, String value) {
		TextView labelView = (TextView) view.findViewById(R.id.label);

		// A positive resource id takes precedence over the literal label and is resolved at bind
		// time, because resolving it needs a Context.
		if (labelId > 0) {
			this.label = context.getResources().getString(labelId);
		}

		labelView.setText(this.label);
		UI.setTextColor(design.getColors(), labelView, ColorMap.TextColor.TERTIARY);
		super.bindView(context, design, view, value);
	}
}
