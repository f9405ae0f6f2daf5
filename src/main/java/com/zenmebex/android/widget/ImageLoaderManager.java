package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

/**
 * Loads images for WebImageViews through the shared Universal Image Loader, which keeps decoded
 * bitmaps in memory and downloads on disk. The view receives the result through
 * onImageLoadFinished or onImageLoadFailed and sets it itself, so subclasses can fade or rotate
 * images.
 */
public class ImageLoaderManager {

    /**
     * 2,592,000 seconds, which is 30 days, used when a load passes a negative timeout.
     */
    static final long DEFAULT_DISK_CACHE_TIMEOUT_IN_SECONDS = 60 * 60 * 24 * 30;

    private static ImageLoaderManager instance;

    public static synchronized ImageLoaderManager getInstance() {
        if (instance == null) {
            instance = new ImageLoaderManager();
        }
        return instance;
    }

    /**
     * Configures the shared Universal Image Loader on first use; later calls do nothing. Screens
     * that call ImageLoader.getInstance() directly rely on this having run, so the application
     * calls it at start-up.
     */
    public static synchronized void init(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            Context appContext = context.getApplicationContext();
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            File cacheDir = new File(appContext.getCacheDir(), "images");
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(appContext)
                    .diskCache(new LimitedAgeDiskCache(cacheDir, DEFAULT_DISK_CACHE_TIMEOUT_IN_SECONDS))
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();
            imageLoader.init(configuration);
        }
    }

    /**
     * Starts loading the URL for the view, replacing any load still running for it. Supports
     * http(s), content and file URLs. A timeout of 0 or more drops cached copies older than that
     * many seconds first; a negative one keeps the 30-day default.
     */
    public void loadURL(Context context, String url, final WebImageView webImageView, int diskCacheTimeoutInSeconds) {
        init(context);
        ImageLoader imageLoader = ImageLoader.getInstance();

        if (diskCacheTimeoutInSeconds >= 0) {
            File cachedFile = DiskCacheUtils.findInCache(url, imageLoader.getDiskCache());
            if (cachedFile != null && cachedFile.lastModified() + diskCacheTimeoutInSeconds * 1000L < System.currentTimeMillis()) {
                DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
                MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
            }
        }

        imageLoader.displayImage(url, new WebImageViewAware(webImageView), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // An empty URL completes at once without a bitmap.
                if (loadedImage != null) {
                    webImageView.onImageLoadFinished(loadedImage);
                } else {
                    webImageView.onImageLoadFailed(imageUri);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                webImageView.onImageLoadFailed(imageUri);
            }
        });
    }

    /**
     * A load cancelled this way reports nothing to the view.
     */
    public void cancelForWebImageView(WebImageView webImageView) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Nothing can be running before the loader is configured.
        if (imageLoader.isInited()) {
            imageLoader.cancelDisplayTask(new WebImageViewAware(webImageView));
        }
    }

    /**
     * Identifies loads by their view like ImageViewAware, but leaves the view's drawable alone:
     * the loading listener hands the bitmap to the view instead.
     */
    static class WebImageViewAware extends ImageViewAware {
        WebImageViewAware(WebImageView webImageView) {
            super(webImageView);
        }

        @Override
        protected void setImageDrawableInto(Drawable drawable, View view) {
        }

        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
        }
    }
}
