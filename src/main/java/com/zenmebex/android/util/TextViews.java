package com.zenmebex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class TextViews {
    /**
     * How long a flashed message stays before the view gets its previous text back.
     */
    static final long FLASH_DURATION_MILLIS = 3000;

    private static final Map<TextView, CharSequence> FLASH_ORIGINAL_TEXT = new WeakHashMap<>();
    private static final Map<TextView, Runnable> FLASH_PENDING = new WeakHashMap<>();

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
        final CharSequence previousText = FLASH_ORIGINAL_TEXT.containsKey(view)
                ? FLASH_ORIGINAL_TEXT.get(view) : view.getText();
        FLASH_ORIGINAL_TEXT.put(view, previousText);

        view.setText(message);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        view.startAnimation(fadeIn);

        Runnable restore = new Runnable() {
            @Override
            public void run() {
                if (FLASH_PENDING.get(view) == this) {
                    FLASH_PENDING.remove(view);
                    FLASH_ORIGINAL_TEXT.remove(view);
                    view.setText(previousText);
                }
                if (callback != null) {
                    callback.onFinish(view);
                }
            }
        };
        FLASH_PENDING.put(view, restore);
        new Handler(Looper.getMainLooper()).postDelayed(restore, FLASH_DURATION_MILLIS);
    }
}
