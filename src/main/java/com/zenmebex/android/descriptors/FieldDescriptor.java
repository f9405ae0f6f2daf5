/*
 * Maps one named column of a data row to a view inside a holder layout. addAndBindView reads the
 * column through CursorHelper and skips empty values unless a subclass opts in through
 * shouldAddEmptyFields. It then inflates the subclass layout with createView, finds the target
 * group by viewGroupId, optionally puts a divider between fields, and lets the subclass fill the
 * view through bindView before appending it.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.CursorHelper;
import com.zenmebex.android.util.UI;

public abstract class FieldDescriptor {
    protected final String columnName;
    protected int viewLayoutId;
    protected int viewGroupId;

    public FieldDescriptor(String columnName, int viewLayoutId, int viewGroupId) {
        this.columnName = columnName;
        this.viewLayoutId = viewLayoutId;
        this.viewGroupId = viewGroupId;
    }

    /**
     * Returns false when nothing was added and true otherwise; a null row leaves the value null,
     * which counts as empty.
     */
    public boolean addAndBindView(Context context, GatheringDesign design, ViewGroup viewHolder, CursorHelper row, boolean addDivider) {
        String value = null;

        if (row != null) {
            value = row.getString(this.columnName);
        }

        if (TextUtils.isEmpty(value) && !shouldAddEmptyFields()) {
            return false;
        }

        // The group is looked up inside viewHolder by viewGroupId, so several descriptors can
        // share one group and append to it in the order they are called.
        ViewGroup targetViewGroup = (ViewGroup) viewHolder.findViewById(this.viewGroupId);
        View view = createView(LayoutInflater.from(context), targetViewGroup);

        // A divider goes only between fields: the first view added to an empty group gets none
        // above it.
        if (addDivider && targetViewGroup.getChildCount() > 0) {
            // The divider is wrapped in a vertical container padded by UI.px(context, 4) on the
            // left and right, so the line is inset from the group's edges.
            LinearLayout container = new LinearLayout(context);
            container.setPadding(UI.px(context, 4),0,UI.px(context, 4),0);
            container.setOrientation(LinearLayout.VERTICAL);

            int height = context.getResources().getDimensionPixelSize(R.dimen.list_divider_height);
            int rgb = context.getResources().getColor(R.color.list_divider);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            View divider = new View(context);
            divider.setBackgroundColor(rgb);
            divider.setLayoutParams(layoutParams);
            container.addView(divider);

            targetViewGroup.addView(container);
        }

        // Binding happens before the view is attached, so it enters the group already filled.
        bindView(context, design, view, value);
        targetViewGroup.addView(view);
        return true;
    }

    /**
     * Subclasses return true here to render the field even when the value is null or empty.
     */
    protected boolean shouldAddEmptyFields() {
        return false;
    }

    /**
     * attachToRoot is false, so the view gets the group's layout params without being attached;
     * addAndBindView attaches it after binding.
     */
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewHolder) {
        return layoutInflater.inflate(this.viewLayoutId, viewHolder, false);
    }

    protected abstract void bindView(Context context, GatheringDesign design, View view, String value);

    public String getColumnName() {
        return columnName;
    }

    public int getViewGroupId() {
        return viewGroupId;
    }
}
