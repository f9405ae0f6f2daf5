package com.zenmebex.android.descriptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.ExpandableHeightGridView;
import com.zenmebex.android.widget.WebImageProgressView;

import java.util.ArrayList;

/**
 * Shows a column of space-separated image URLs, such as badge images, as a grid of small images
 * at full height. The grid is built in code, so no layout is inflated.
 */
public class ImageGridFieldDescriptor extends FieldDescriptor {
    /**
     * Side of each image, in dp.
     */
    static final int IMAGE_SIZE = 48;

    public ImageGridFieldDescriptor(String columnName, int viewGroupID) {
        super(columnName, 0, viewGroupID);
    }

    /**
     * Null, so screens leave it out of their projection: the column is one they compute under
     * this name themselves (e.g. the badge image subquery), and naming it again fails the query.
     */
    @Override
    public String getColumnName() {
        return null;
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewHolder) {
        Context context = layoutInflater.getContext();
        ExpandableHeightGridView gridView = new ExpandableHeightGridView(context);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth(UI.px(context, IMAGE_SIZE));
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        gridView.setHorizontalSpacing(UI.px(context, 4));
        gridView.setVerticalSpacing(UI.px(context, 4));
        int padding = UI.px(context, 8);
        gridView.setPadding(padding, padding, padding, padding);
        // Expanded so every row shows inside the field list, which scrolls as a whole.
        gridView.setExpanded(true);
        gridView.setFocusable(false);
        return gridView;
    }

    @Override
    protected void bindView(final Context context, GatheringDesign design, View view, String value) {
        // Duplicates are dropped keeping first-seen order, e.g. "a b a" gives [a, b].
        ArrayList<String> imageUrls = new ArrayList<>();
        for (String imageUrl : value.split(" ")) {
            if (!imageUrl.isEmpty() && !imageUrls.contains(imageUrl)) {
                imageUrls.add(imageUrl);
            }
        }

        final int imageSize = UI.px(context, IMAGE_SIZE);
        ((GridView) view).setAdapter(new ArrayAdapter<String>(context, 0, imageUrls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                WebImageProgressView imageView = (WebImageProgressView) convertView;
                if (imageView == null) {
                    imageView = new WebImageProgressView(context);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
                }
                imageView.setImageURL(getItem(position));
                return imageView;
            }
        });
    }
}
