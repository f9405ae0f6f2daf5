package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** Menu navigation, screen text and calls made at the server replacement as another user. */
class SocialAndCardsHelper {

    /**
     * Logs in and waits for the configuration reload that the login starts in the background,
     * then runs the sync it asks for, so the visitor's profile is in the database.
     */
    static void signIn(AppTestCase test, String email, String password) throws Exception {
        final AtomicBoolean changed = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.set(true);
            }
        }, new IntentFilter(AppConfiguration.ACTION_CHANGED));
        test.login(email, password);
        AppTestCase.waitFor(changed::get);
        test.runServices();
    }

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

    static int count(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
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

    /** Logs another user in at the server and returns the token. */
    static String token(String base, String email, String password) throws Exception {
        String answer = call("POST", base + "/apps/APP_ID/sessions", null, "{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return new com.google.gson.JsonParser().parse(answer).getAsJsonObject().get("access_token").getAsString();
    }
}
