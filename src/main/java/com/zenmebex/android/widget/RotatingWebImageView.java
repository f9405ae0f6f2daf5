/*
 * Image view that cycles through a list of images, crossfading each loaded bitmap over the
 * previous one. Every successful load schedules the next one five seconds later. The index of the
 * image being loaded is kept in shared preferences, so a later setImages call resumes from it.
 * clear cancels any pending rotation, and a failed load moves on to the next image at once.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;

import com.zenmebex.android.data.configuration.Image;
import com.zenmebex.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class RotatingWebImageView extends WebImageView {

    Handler rotationHandler = new Handler();
    List<Image> images;
    Image loadingImage;
    Image loadedImage;
    Drawable lastDrawable;

    public RotatingWebImageView(Context context) {
        super(context);
    }

    public RotatingWebImageView(Context context, AttributeSet attSet) {
        super(context, attSet);
    }

    public Image getLoadedImage() {
        return loadedImage;
    }

    public void setImages(Context context, List<Image> images) {
        // Requires a non-empty list; rotation and clear use this copy, so later changes to the
        // caller's list have no effect.
        this.images = new ArrayList<Image>(images);
        int nextImageIndex = 0;
        if (images.size() > 1) {
            SharedPreferences sharedPref = getContext().getSharedPreferences("application", 0);
            PreferencesHelper pHelper = new PreferencesHelper(getContext(), sharedPref);
            nextImageIndex = pHelper.getInt("rotatingHomeImageIndex");
            // Resets a stored index left over from a longer list; for example, a stored 4 with 3
            // images starts at 0.
            if (images.size() <= nextImageIndex) {
                nextImageIndex = 0;
            }
        }
        loadingImage = images.get(nextImageIndex);
        setImageURL(loadingImage.getUrl());
    }

    public void clear() {
        rotationHandler.removeCallbacksAndMessages(null);
        if (images != null) {
            images.clear();
        }
        setImageDrawable(null);
    }

    @Override
    public void onImageLoadFinished(Bitmap bitmap) {
        loadedImage = loadingImage;
        Drawable newDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
        if (lastDrawable == null) {
            setImageDrawable(newDrawable);
        } else {
            Drawable[] arrayDrawables = new Drawable[2];
            arrayDrawables[0] = lastDrawable;
            arrayDrawables[1] = newDrawable;
            TransitionDrawable crossfader = new TransitionDrawable(arrayDrawables);
            // With crossfade disabled, the old bitmap stays fully drawn while the new one fades in
            // over it during the 1000 ms transition.
            crossfader.setCrossFadeEnabled(false);
            crossfader.startTransition(1000);
            setImageDrawable(crossfader);
        }
        lastDrawable = newDrawable;
        if (images.size() > 1) {
            rotationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Advances cyclically from the image last requested; with 3 images, index 2
                    // wraps to (2 + 1) % 3 = 0. indexOf finds the first equal entry, so duplicate
                    // entries resolve to their first occurrence.
                    int nextImageIndex = (images.indexOf(loadingImage) + 1) % images.size();
                    loadingImage = images.get(nextImageIndex);
                    // The index is saved before the load completes, so it names the image being
                    // fetched, not the one on screen.
                    saveImageIndex(nextImageIndex);
                    getImageLoaderManager().loadURL(getContext(), loadingImage.getUrl(), RotatingWebImageView.this, -1);
                }
            }, 5000);
        }
    }

    @Override
    public void onImageLoadFailed(String url) {
        super.onImageLoadFailed(url);
        if (images.size() > 0) {
            // Skips the failed image and retries straight away; with a single image, the same URL
            // is requested again.
            loadingImage = images.get((images.indexOf(loadingImage) + 1) % images.size());
        }
        getImageLoaderManager().loadURL(getContext(), loadingImage.getUrl(), this, -1);
    }

    protected void saveImageIndex(int index) {
        SharedPreferences sharedPref = getContext().getSharedPreferences("application", 0);
        PreferencesHelper pHelper = new PreferencesHelper(getContext(), sharedPref);
        pHelper.put("rotatingHomeImageIndex", index);
        pHelper.commit();
    }
}
