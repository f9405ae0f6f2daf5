/*
 * Static helpers that each check Build.VERSION.SDK_INT and call the newer framework method when
 * the running release has it, falling back to an older equivalent otherwise, so callers need no
 * version checks of their own. getType reads the cell type from a wrapped SQLCipher cursor window
 * by reflection on releases before Honeycomb, where Cursor.getType is unavailable. It reports that
 * type with the FIELD_TYPE constants declared here.
 */
package com.zenmebex.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Collection;

import net.sqlcipher.database.SQLiteCursor;

public class ApiCompatability {
    /**
     * These values match the framework's Cursor.FIELD_TYPE_* constants, so getType returns the
     * same codes on both branches.
     */
    public static final int FIELD_TYPE_NULL = 0;
    public static final int FIELD_TYPE_INTEGER = 1;
    public static final int FIELD_TYPE_FLOAT = 2;
    public static final int FIELD_TYPE_STRING = 3;
    public static final int FIELD_TYPE_BLOB = 4;

    public static @TargetApi(Build.VERSION_CODES.HONEYCOMB) <T> void addAll(ArrayAdapter<T> adapter, Collection<? extends T> itemList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.addAll(itemList);
        } else {
            // Before Honeycomb the adapter has no addAll, so items are added one at a time in
            // collection order.
            for (T item : itemList)
                adapter.add(item);
        }
    }

    public static void getDisplaySize(Display display, Point size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else  {
            // Older releases only offer the deprecated width and height getters; either branch
            // fills the caller's Point in place.
            size.set(display.getWidth(), display.getHeight());
        }
    }

    public static void setImageAlpha(ImageView imageView, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    public static @TargetApi(Build.VERSION_CODES.HONEYCOMB) void setFinishOnTouchOutside(Activity activity, boolean finish) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On releases before Honeycomb the call is skipped and the activity's behaviour is
            // left unchanged.
            activity.setFinishOnTouchOutside(finish);
        }
    }

    public static void setBackground(View view, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    public static int getType(Cursor cursor, int columnNdx) throws Exception {
        int type;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Requires the cursor to be a CursorWrapper around a SQLCipher SQLiteCursor. Any other
            // cursor makes a cast throw ClassCastException, and a missing mCursor field throws
            // NoSuchFieldException; both reach the caller.
            CursorWrapper cw = (CursorWrapper) cursor;
            Field f = CursorWrapper.class.getDeclaredField("mCursor");
            f.setAccessible(true);
            SQLiteCursor cr = (SQLiteCursor) f.get(cw);
            CursorWindow window = cr.getWindow();
            int pos = cursor.getPosition();
            // The result stays -1 if no window check matches. Null is tested first, so a null cell
            // never reaches the other checks.
            type = -1;
            if (window.isNull(pos, columnNdx)) {
                type = ApiCompatability.FIELD_TYPE_NULL;
            } else if (window.isLong(pos, columnNdx)) {
                type = ApiCompatability.FIELD_TYPE_INTEGER;
            } else if (window.isFloat(pos, columnNdx)) {
                type = ApiCompatability.FIELD_TYPE_FLOAT;
            } else if (window.isString(pos, columnNdx)) {
                type = ApiCompatability.FIELD_TYPE_STRING;
            } else if (window.isBlob(pos, columnNdx)) {
                type = ApiCompatability.FIELD_TYPE_BLOB;
            }
        } else {
            type = cursor.getType(columnNdx);
        }
        return type;
    }

    public static @TargetApi(Build.VERSION_CODES.LOLLIPOP) Drawable getDrawable(Context context, int resId, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resId, theme);
        } else {
            // The theme is ignored before Lollipop.
            return context.getResources().getDrawable(resId);
        }
    }
}
