/*
 * Fetches one image on a background thread, trying the memory cache, then the disk cache, then the
 * network, and hands the result to an optional listener on the main thread. All loaders share one
 * static ImageCache, so a bitmap fetched once is found by later loaders for the same URL.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.zenmebex.android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader extends AsyncTask<Void, Void, Bitmap> {
	private static final String TAG = ImageLoader.class.getSimpleName();

	private static ImageCache cache = new ImageCache();

	public interface IImageRetrieveListener {
		public void onImageLoadFinished(String url, Bitmap bmp);
	}

	private Context context;
	private String url;
	private int diskCacheTimeoutInSeconds;
	private IImageRetrieveListener listener;

	public ImageLoader(Context context, String url, int diskCacheTimeoutInSeconds, IImageRetrieveListener listener) {
		this.context = context;
		this.url = url;
		this.diskCacheTimeoutInSeconds = diskCacheTimeoutInSeconds;

		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap retVal = cache.getBitmapFromMemCache(this.url);

		// A disk hit is copied into memory so the next request skips file decoding.
		if (retVal == null) {
			retVal = cache.getBitmapFromDiskCache(context, this.url, this.diskCacheTimeoutInSeconds);

			if(retVal != null) {
				cache.addBitmapToMemCache(this.url, retVal);
			}
		}

		if (retVal == null) {
			InputStream inputStream = null;

			try {
				URL url = new URL(this.url);
				URLConnection conn = url.openConnection();
				inputStream = conn.getInputStream();
				// The wrapper replaces skip with one that moves ahead by reading when the network
				// stream skips nothing.
				inputStream = new FlushedInputStream(inputStream);
				retVal = BitmapFactory.decodeStream(inputStream);

				if(retVal != null) {
					// Only decoded bitmaps are cached; a null decode is returned unchanged.
					cache.addBitmapToCache(context, this.url, retVal);
				}
			}
			catch (Throwable ex) {
				// Catching Throwable means an OutOfMemoryError while decoding returns null instead
				// of ending the task; those errors are also sent to the crash reporting library.
				Log.e(TAG, "Error loading image from URL " + this.url + ": " + ex.toString());

				if(ex instanceof OutOfMemoryError) {
					Crashlytics.logException(ex);
				}
			}
			finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					}
					catch (Exception ignored) {
					}
				}
			}
		}

		return (retVal);
	}

	// Falls back to reading a byte whenever the wrapped stream's skip makes no progress.
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;

			// Example: with n = 10, if the stream first skips 0 bytes, one byte is read and
			// counted, then a skip of 9 finishes and 10 is returned; at end of stream fewer than n
			// is returned.
			while(totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);

				if(bytesSkipped == 0L) {
					int currentByte = read();

					if(currentByte < 0) {
						break;	// We reached the end of the stream
					}

					bytesSkipped = 1L;	// We read one byte
				}

				totalBytesSkipped += bytesSkipped;
			}

			return(totalBytesSkipped);
		}
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		// Runs on the main thread; bmp is null when every source failed.
		if(listener != null) {
			listener.onImageLoadFinished(this.url, bmp);
		}
	}
}
