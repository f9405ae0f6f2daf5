/*
 * An editable photo field that shows a preview, starts image selection when tapped, and reports
 * the chosen image's path or URI as its value. bindView keeps the context, sets the label and
 * previews the remembered path, the bound value or a tinted placeholder, in that order of
 * preference. displayImage loads file paths as a scaled and rotated bitmap, and loads content or
 * web URIs through the WebImageView. imageStringPath carries the current value across rebinding
 * and state save and restore, and photoPicked records that selection was started.
 */
package com.zenmebex.android.descriptors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.GatheringDesign;
import com.zenmebex.android.util.ApiCompatability;
import com.zenmebex.android.util.ImageSelectionManager;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.widget.WebImageView;

import java.io.File;
import java.io.FileNotFoundException;

public class EditPhotoFieldDescriptor extends EditFieldDescriptor {
    int labelId;
    WebImageView imageView;
    Context context;
    /**
     * The field's value; only displayImage assigns it, so it stays null until an image has been
     * shown.
     */
    String imageStringPath;
    boolean photoPicked;
    int requiredImageSize;

    public EditPhotoFieldDescriptor(String column, int labelId, int viewId, int requiredSize) {
        super(column, R.layout.edit_photo_field_descriptor, viewId);
        this.labelId = labelId;
        this.requiredImageSize = requiredSize;
    }

    public void onSaveInstanceState(Bundle outState) {
        // This is a nullable field
        if (getFieldValue() != null)
            outState.putString("field_descriptor."+getColumnName(), getFieldValue());
    }

    /**
     * Restoring calls displayImage, which uses context and imageView, so it relies on bindView
     * having run first.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String value = savedInstanceState.getString("field_descriptor."+getColumnName());
        if (value != null)
            displayImage(Uri.parse(value));
    }

    protected void bindView(final Context context, GatheringDesign design, View view, String value) {
        this.context = context;
        TextView labelTextView = (TextView)view.findViewById(R.id.label);
        if (labelId > 0) {
            String label = context.getString(labelId);
            labelTextView.setText(label);
        }

        // The remembered path wins over the bound column value, so a photo chosen or restored
        // before a rebind is not replaced by the stored one.
        imageView = (WebImageView)view.findViewById(R.id.value);

        // A photo is already selected, display photo in preview
        if (imageStringPath != null)
            displayImage(Uri.parse(imageStringPath));
        else if (value != null) {
            displayImage(Uri.parse(value));
        } else {
            // Display placeholder avatar
            Drawable unwrappedDrawable = ApiCompatability.getDrawable(context, R.drawable.icon_avatar_placeholder, null);
            // mutate() gives this drawable its own state, so the colour filter does not tint other
            // uses of the same placeholder resource.
            Drawable wrappedDrawable = unwrappedDrawable.mutate();
            wrappedDrawable.setColorFilter(design.getColors().getColor(ColorMap.TextColor.ACTION.colorName), PorterDuff.Mode.SRC_ATOP);
            imageView.setImageDrawable(wrappedDrawable);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set as soon as the picker is opened, before any result arrives; setPhotoPicked
                // lets the caller reset it.
                photoPicked = true;
                ImageSelectionManager.selectImage((Activity)context);
            }
        });

    }

    public void displayImage(Uri uri) {
        String scheme = uri.getScheme();

        if (scheme == null || scheme.equals("file")) {
            int currentOrientation = UI.getPhotoOrientation(uri.getPath());
            File photoFile = new File(uri.getPath());
            uri = Uri.fromFile(photoFile);
            imageStringPath = uri.getPath();
            Bitmap bitmap = null;

            try {
                // Scaled to requiredImageSize, then rotated by the orientation read from the file;
                // if the file is missing the exception is logged and the preview keeps its
                // previous image.
                bitmap = UI.scaleBitmap(context, uri, requiredImageSize);
                // Rotate the image according to its stored orientation
                bitmap = UI.rotateBitmap(bitmap, currentOrientation);
            } catch (FileNotFoundException e) {
                Log.printStackTrace(e);
            }

            // A photo has been selected, display photo in preview
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);

        } else if (scheme != null && scheme.equals("content")) {
            // Content and http(s) URIs are stored as the full URI string and loaded by the
            // WebImageView; any other scheme leaves both the value and the preview unchanged.
            imageStringPath = uri.toString();
            if (imageStringPath != null)
                imageView.setImageURL(imageStringPath);
        } else if (scheme.equals("http") || scheme.equals("https")) {
            imageStringPath = uri.toString();
            if (imageStringPath != null)
                imageView.setImageURL(imageStringPath);
        }
    }

    public String getFieldValue() {
        return imageStringPath;
    }

    @Override
    protected boolean shouldAddEmptyFields() {
        return true;
    }

    // Whether user has selected a photo
    public boolean hasPickedPhoto() {
        return photoPicked;
    }

    public void setPhotoPicked(boolean photoPicked) {
        this.photoPicked = photoPicked;
    }
}
