package com.zenmebex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.widget.WebImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * View, color and bitmap helpers shared by the screens.
 */
public class UI {

    /**
     * Converts density-independent pixels to whole pixels for the context's display.
     */
    public static int px(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Perceived brightness above one half counts as light, e.g. white and yellow are light, navy
     * is not. Alpha is ignored.
     */
    public static boolean isLightColor(int color) {
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness > 0.5;
    }

    /**
     * Moves each channel the given fraction of the way to black (darken) or to white, keeping
     * alpha; e.g. 0.1 darkens 0xFFFFFFFF to 0xFFE6E6E6.
     */
    public static int offsetColor(int color, float fraction, boolean darken) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (darken) {
            red = Math.round(red * (1 - fraction));
            green = Math.round(green * (1 - fraction));
            blue = Math.round(blue * (1 - fraction));
        } else {
            red = Math.round(red + (255 - red) * fraction);
            green = Math.round(green + (255 - green) * fraction);
            blue = Math.round(blue + (255 - blue) * fraction);
        }
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Same color with the alpha replaced, alpha running 0 to 255.
     */
    public static int setColorAlpha(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void setImageAlpha(ImageView imageView, int alpha) {
        ApiCompatability.setImageAlpha(imageView, alpha);
    }

    public static void setTextColor(ColorMap colorMap, TextView textView, ColorMap.TextColor textColor) {
        textView.setTextColor(colorMap.getColor(textColor.colorName));
    }

    public static void setTextColors(ColorMap colorMap, Map<TextView, ColorMap.TextColor> textColors) {
        for (Map.Entry<TextView, ColorMap.TextColor> entry : textColors.entrySet()) {
            setTextColor(colorMap, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Colors the text views found under the view by id; ids the view does not hold are skipped, so
     * one map can serve several item layouts.
     */
    public static void setTextColors(ColorMap colorMap, View view, Map<Integer, ColorMap.TextColor> textColors) {
        for (Map.Entry<Integer, ColorMap.TextColor> entry : textColors.entrySet()) {
            View textView = view.findViewById(entry.getKey());
            if (textView instanceof TextView) {
                setTextColor(colorMap, (TextView) textView, entry.getValue());
            }
        }
    }

    /**
     * Tints the drawable itself; callers mutate it first when it comes from shared resources.
     */
    public static void setIconColor(ColorMap colorMap, Drawable icon, ColorMap.TextColor textColor) {
        icon.setColorFilter(colorMap.getColor(textColor.colorName), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets the design's inset background, a shade of "bg", behind a section of the screen.
     */
    public static void addInsetStyle(View view, ColorMap colorMap) {
        view.setBackgroundColor(colorMap.getColor("inset_background"));
    }

    /**
     * Lets the image span the view's width with its height following the aspect ratio.
     */
    public static void scaleToImageViewWidth(ImageView imageView) {
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Gives the focus to the field and asks for the soft keyboard once the field is on screen.
     */
    public static void activateKeyboardOnEditText(final EditText editText) {
        editText.requestFocus();
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Dialog-styled screens otherwise shrink to their content; this makes them use the whole
     * screen.
     */
    public static void forceDialogToFillScreen(Window window) {
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Binds the row's columns to the views with the paired ids, as SimpleViewAdapter does: a null
     * value hides the view, text goes into text views, URLs into web image views and HTML into web
     * views.
     */
    public static void bindSubViews(Context context, ViewGroup viewGroup, CursorHelper row, String[] from, int[] to) {
        for (int i = 0; i < from.length; i++) {
            View view = viewGroup.findViewById(to[i]);
            String value = row.getString(from[i]);

            if (value == null) {
                view.setVisibility(View.GONE);
                continue;
            }

            view.setVisibility(View.VISIBLE);
            if (view instanceof TextView) {
                ((TextView) view).setText(value);
            } else if (view instanceof WebImageView) {
                ((WebImageView) view).setImageURL(value);
            } else if (view instanceof WebView && context instanceof Activity) {
                WebViews.displayFragment((Activity) context, (WebView) view, value);
            } else {
                throw new IllegalStateException(view.getClass().getName() + " is not a view that can be bound by bindSubViews");
            }
        }
    }

    /**
     * Rotation in degrees recorded in the photo's EXIF data, or 0 when there is none or the file
     * cannot be read.
     */
    public static int getPhotoOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Returns the bitmap turned clockwise by the given degrees; a null bitmap or no rotation gives
     * the bitmap back unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the image at the URI, halving it while both sides stay at least requiredSize, e.g. a
     * 2000x1500 photo with 600 decodes at 1000x750. Returns null when the data is not an image.
     */
    public static Bitmap scaleBitmap(Context context, Uri uri, int requiredSize) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeStream(context, uri, bounds);

        int width = bounds.outWidth;
        int height = bounds.outHeight;
        int sampleSize = 1;
        while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decodeStream(context, uri, options);
    }

    static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
