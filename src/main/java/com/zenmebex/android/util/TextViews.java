package com.zenmebex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class TextViews {
    /**
     * How long a flashed message stays before the view gets its previous text back.
     */
    static final long FLASH_DURATION_MILLIS = 3000;

    public interface FlashMessageCallback {
        void onFinish(TextView view);
    }

    public static void flashMessage(TextView view, int messageId) {
        flashMessage(view, view.getContext().getString(messageId), null);
    }

    public static void flashMessage(TextView view, String message) {
        flashMessage(view, message, null);
    }

    public static void flashMessage(TextView view, int messageId, FlashMessageCallback callback) {
        flashMessage(view, view.getContext().getString(messageId), callback);
    }

    /**
     * Fades the message in over the view's text, keeps it for three seconds, then restores the
     * previous text and calls the callback, if any, on the main thread.
     */
    public static void flashMessage(final TextView view, String message, final FlashMessageCallback callback) {
        final CharSequence previousText = view.getText();

        view.setText(message);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        view.startAnimation(fadeIn);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setText(previousText);
                if (callback != null) {
                    callback.onFinish(view);
                }
            }
        }, FLASH_DURATION_MILLIS);
    }
}
