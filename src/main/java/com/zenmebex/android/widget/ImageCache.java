/*
 * Caches decoded bitmaps in memory, bounded by total bitmap bytes, and as PNG files in the app's
 * cache directory named by a hash of the URL. Readers try getBitmapFromMemCache and then
 * getBitmapFromDiskCache, which drops files older than a timeout; addBitmapToCache writes to both
 * layers. The enable flags, default timeout and size are static, so they apply to every instance,
 * but the size is read only when an instance is built.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.zenmebex.android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.spongycastle.util.encoders.Hex;

public class ImageCache {

    private static final String TAG = ImageCache.class.getSimpleName();

    /**
     * Checked on every read and write, so turning it off makes gets return null and puts do
     * nothing, without clearing entries already stored.
     */
    private static boolean memoryCachingEnabled = true;
    private static boolean diskCachingEnabled = true;

    /**
     * 30 days: 60*60*24*30 = 2,592,000 seconds, used when a caller passes a negative timeout.
     */
    private static int defaultDiskCacheTimeoutInSeconds = 60 * 60 * 24 * 30;
    /**
     * 40 MiB, that is 41,943,040 in the byte units that sizeOf returns.
     */
    private static int cacheSize = 1024 * 1024 * 40;

    private LruCache<String, Bitmap> lruCache;

    public static void setMemoryCachingEnabled(boolean newValue) {
        memoryCachingEnabled = newValue;
        Log.v(TAG, "Memory cache " + (newValue ? "enabled" : "disabled") + ".");
    }

    public static void setDiskCachingEnabled(boolean newValue) {
        diskCachingEnabled = newValue;
        Log.v(TAG, "Disk cache " + (newValue ? "enabled" : "disabled") + ".");
    }

    public static void setDiskCachingDefaultCacheTimeout(int timeoutInSeconds) {
        defaultDiskCacheTimeoutInSeconds = timeoutInSeconds;
        Log.v(TAG, "Disk cache timeout set to " + timeoutInSeconds + " seconds.");
    }

    /**
     * Read only by the constructor, so it affects caches built afterwards; ImageLoader's shared
     * cache is built when that class loads.
     */
    public static void setCacheSize(int size) {
        cacheSize = size;
    }

    public ImageCache() {
        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs entries in bytes, so a 100 by 100 ARGB_8888 bitmap with 400-byte rows
                // counts 40,000; least recently used entries are evicted once the total passes
                // cacheSize.
                return (value.getRowBytes() * value.getHeight());
            }
        };
    }

    /**
     * Returns null when memory caching is off or the URL has no entry.
     */
    public Bitmap getBitmapFromMemCache(String url) {
        if (memoryCachingEnabled) {
            synchronized (lruCache) {
                Bitmap retVal = lruCache.get(url);
                if (retVal != null) {
                    Log.v(TAG, "Retrieved " + url + " from memory cache.");
                    return (retVal);
                }

                lruCache.remove(url);
                Log.v(TAG, "Expiring memory cache for key " + url + ".");
            }
        }

        return (null);
    }

    /**
     * Attempts to retrieve the specified URL from disk.
     *
     * @param context the context whose cache directory is used
     * @param url the URL to get from the cache
     * @param diskCacheTimeoutInSeconds the amount of time (in seconds) since the
     *        last file modification (used for disk caching) to allow disk cache entries
     *        to be considered valid. If this parameter is negative, the default disk cache
     *        timeout value will be used instead.
     *
     * @return the specified bitmap or null if it is not in the cache
     */
    public Bitmap getBitmapFromDiskCache(Context context, String url, int diskCacheTimeoutInSeconds) {
        Bitmap retVal = null;

        if (diskCachingEnabled) {
            File f = context.getCacheDir();
            InputStream is = null;
            String cacheKey = hashCacheKey(url);
            // A negative argument selects the default; zero makes almost any existing file count
            // as expired.
            int diskCacheTimeout = (diskCacheTimeoutInSeconds < 0 ? defaultDiskCacheTimeoutInSeconds : diskCacheTimeoutInSeconds);

            File diskCache = new File(f, cacheKey);
            if (diskCache.exists() && diskCache.canRead()) {
                // Expired when the last modification plus the timeout is before now; with the
                // default, a file written 31 days ago is deleted and null is returned, so the
                // caller fetches again.
                if (diskCache.lastModified() + (diskCacheTimeout * 1000L) < (new Date()).getTime()) {
                    Log.v(TAG, "Expiring disk cache (Timeout: " + diskCacheTimeout + "s) for key " + url);
                    diskCache.delete();
                }
                else {
                    try {
                        is = new FileInputStream(diskCache);
                        // decodeStream returns null rather than throwing for data it cannot
                        // decode, so an unreadable file also yields null.
                        retVal = BitmapFactory.decodeStream(is);
                        Log.v(TAG, "Retrieved " + url + " from disk cache (Timeout: " + diskCacheTimeout + "s).");
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Could not retrieve " + url + " from disk cache: " + ex.toString());
                    }
                    finally {
                        if (is != null) {
                            try {
                                is.close();
                            }
                            catch (Exception exInner) {
                            }
                        }
                    }
                }
            }
        }

        return (retVal);
    }

    public void addBitmapToMemCache(String url, Bitmap bmp) {
        if (memoryCachingEnabled) {
            synchronized (lruCache) {
                lruCache.put(url, bmp);
            }
        }
    }

    /**
     * The memory layer is filled first and on its own, so a failed disk write still leaves the
     * bitmap in memory.
     */
    public void addBitmapToCache(Context context, String url, Bitmap bmp) {
        addBitmapToMemCache(url, bmp);

        if (diskCachingEnabled) {
            File f = context.getCacheDir();
            OutputStream fOut = null;
            String cacheKey = hashCacheKey(url);

            try {
                File file = new File(f, cacheKey);
                fOut = new FileOutputStream(file.getAbsolutePath());

                // PNG is lossless and ignores the quality value; rewriting an existing file also
                // updates its modification time, which restarts its disk timeout.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            }
            catch (Exception ex) {
                Log.e(TAG, "Could not store " + url + " to disk cache: " + ex.toString());
            }
            finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    }
                    catch (Exception exInner) {
                    }
                }
            }
        }
    }

    /**
     * Turns a URL into a file name: MD5 gives 16 bytes, encoded as 32 hex characters, so a URL of
     * any length or character set maps to a valid fixed-length name.
     */
    private String hashCacheKey(String url) {
    	String retVal;

        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(url.getBytes());
            byte[] digest = md.digest();

            retVal = new String(Hex.encode(digest));
        }
        catch (NoSuchAlgorithmException e) {
            Log.printStackTrace(e);
            retVal = url.replaceAll("[^A-Za-z0-9]", "#");	// Replace every non-alphanumeric character of the URL.
        }

        return (retVal);
    }
}
