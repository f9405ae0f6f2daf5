package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;

/**
 * A WebImageView that shows a spinning progress circle in place of the image while the URL is
 * loading. Being a WebImageView, it also fits code that treats it as one.
 */
public class WebImageProgressView extends WebImageView {

    CircularProgressDrawable progressDrawable;

    public WebImageProgressView(Context context) {
        super(context);
        createProgressDrawable(context);
    }

    public WebImageProgressView(Context context, AttributeSet attSet) {
        super(context, attSet);
        createProgressDrawable(context);
    }

    void createProgressDrawable(Context context) {
        progressDrawable = new CircularProgressDrawable(context);
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        progressDrawable.setColorSchemeColors(0xFFAAAAAA);
    }

    /**
     * The progress circle takes the placeholder's place for as long as the load runs; a null URL
     * shows the placeholder and loads nothing.
     */
    @Override
    public void setImageURL(String imageURL, Drawable placeholder, int diskCacheTimeoutInSeconds) {
        super.setImageURL(imageURL, imageURL != null ? progressDrawable : placeholder, diskCacheTimeoutInSeconds);
        // An image already in memory arrives during the call above and has replaced the circle.
        if (getDrawable() == progressDrawable) {
            progressDrawable.start();
        }
    }

    @Override
    public void cancelCurrentLoad() {
        super.cancelCurrentLoad();
        progressDrawable.stop();
    }

    @Override
    public void onImageLoadFinished(Bitmap bitmap) {
        progressDrawable.stop();
        super.onImageLoadFinished(bitmap);
    }

    /**
     * A failed load leaves the view empty rather than showing a stopped circle.
     */
    @Override
    public void onImageLoadFailed(String url) {
        progressDrawable.stop();
        setImageDrawable(null);
        super.onImageLoadFailed(url);
    }
}
