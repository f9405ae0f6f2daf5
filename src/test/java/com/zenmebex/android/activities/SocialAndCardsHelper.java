package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Menu navigation, screen text and calls made at the server replacement as another user. */
class SocialAndCardsHelper {

    /** Taps the gathering menu's button with the label, and opens the screen it starts. */
    static <T extends Activity> T openFeature(Activity shell, String label) throws Exception {
        ViewGroup buttons = (ViewGroup) shell.findViewById(R.id.feature_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            TextView text = (TextView) button.findViewById(R.id.label);
            if (text != null && label.contentEquals(text.getText())) {
                button.performClick();
                return AppTestCase.follow(AppTestCase.nextStarted(shell));
            }
        }
        throw new AssertionError("no menu button " + label);
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        collect(view, found);
        return found;
    }

    static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** Waits until the activity shows the text (or, with present false, no longer does). */
    static void waitShown(final Activity activity, final String text, final boolean present) throws Exception {
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Lists lay out their rows only when measured.
                activity.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                activity.getWindow().getDecorView().layout(0, 0, 480, 4000);
                return shows(activity, text) == present;
            }
        });
    }

    /** Taps the list row with the id, in whichever list of the activity holds it. */
    static void clickRow(Activity activity, long id) {
        if (!clickRow(activity.getWindow().getDecorView(), id)) {
            throw new AssertionError("no list row " + id);
        }
    }

    static boolean clickRow(View view, long id) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int position = 0; position < list.getAdapter().getCount(); position++) {
                if (list.getAdapter().getItemId(position) == id) {
                    return list.performItemClick(null, position, id);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands a decoded code to the activity's scanner view the way its camera decoder does. */
    static void scan(Activity activity, String text) throws Exception {
        BarcodeView scanner = find(activity.getWindow().getDecorView(), BarcodeView.class);
        Field field = BarcodeView.class.getDeclaredField("resultCallback");
        field.setAccessible(true);
        Message message = Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        ((Handler.Callback) field.get(scanner)).handleMessage(message);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view of the type under the view, in layout order. */
    static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The first value of the column in the rows that the selection picks, or null. */
    static String value(Uri uri, String column, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, selection, args, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Whether the activity started one of the type (other starts, e.g. permission requests, aside). */
    static boolean started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    static int count(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** A call at the server replacement: body JSON or null; token of a login or null. */
    static String call(String method, String url, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** A photo posted at the server by another user, as a multipart form with image and text. */
    static String postPhoto(String url, String token, String caption, byte[] image) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(image);
        out.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n" + caption + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        return String.valueOf(connection.getResponseCode());
    }

    /** Logs another user in at the server and returns the token. */
    static String token(String base, String email, String password) throws Exception {
        String answer = call("POST", base + "/apps/APP_ID/sessions", null, "{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return new com.google.gson.JsonParser().parse(answer).getAsJsonObject().get("access_token").getAsString();
    }
}
