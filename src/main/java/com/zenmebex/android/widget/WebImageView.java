/*
 * Image view that shows a placeholder and asks the shared ImageLoaderManager to fetch an image
 * from a URL, then displays the bitmap it gets back. Setting a new URL, or detaching from the
 * window, first cancels this view's pending load.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {
  public WebImageView(Context context) {
    super(context);
  }

  public WebImageView(Context context, AttributeSet attSet) {
    super(context, attSet);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    cancelCurrentLoad();
  }

  public void setImageURL(String imageURL) {
    // -1 is passed as the disk cache timeout when none is given.
    setImageURL(imageURL, null, -1);
  }

  public void setImageURL(String imageURL, int diskCacheTimeoutInSeconds) {
    setImageURL(imageURL, null, diskCacheTimeoutInSeconds);
  }

  public void setImageURL(String imageURL, Drawable placeholder) {
    setImageURL(imageURL, placeholder, -1);
  }

  public void setImageURL(String imageURL, Drawable placeholder, int diskCacheTimeoutInSeconds) {
    // An earlier request is cancelled before the placeholder is set, and a null URL leaves only
    // the placeholder, or no drawable if the placeholder is null too.
    cancelCurrentLoad();
    setImageDrawable(placeholder);
    if (imageURL != null) {
      getImageLoaderManager().loadURL(getContext(), imageURL, this, diskCacheTimeoutInSeconds);
    }
  }

  public void cancelCurrentLoad() {
    getImageLoaderManager().cancelForWebImageView(this);
  }

  ImageLoaderManager getImageLoaderManager() {
    return ImageLoaderManager.getInstance();
  }

  /**
   * Receives the loaded bitmap and replaces the placeholder with it.
   */
  public void onImageLoadFinished(Bitmap bitmap) {
    setImageBitmap(bitmap);
  }

  /**
   * A failed load leaves the placeholder showing.
   */
  public void onImageLoadFailed(String url) {
  }

}
