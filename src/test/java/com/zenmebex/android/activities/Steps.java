package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.widget.StaticListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/** The steps the screen tests share: the sliding menu, what a screen shows, taps, the server. */
public class Steps {

    /** Taps the sliding-menu row with the feature's label and returns the intent it started. */
    public static Intent openFromMenu(Activity shell, String featureId) throws Exception {
        String label = ((Application) shell.getApplication()).getActiveGathering()
                .getConfiguration().getFeatures().get(featureId).getLabel();
        ViewGroup buttons = (ViewGroup) shell.findViewById(R.id.feature_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View row = buttons.getChildAt(i);
            TextView labelView = (TextView) row.findViewById(R.id.label);
            if (labelView != null && label.equals(labelView.getText().toString())) {
                row.performClick();
                return AppTestCase.nextStarted(shell);
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /**
     * The first shown text view under root whose text contains the text, or null. A list lays out
     * only the rows that fit, so after its laid-out rows the rows its adapter gives are searched.
     */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView found = find(list.getAdapter().getView(i, null, list), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type under the view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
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

    /** Every non-empty text shown under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        collectTexts(view, found);
        return found;
    }

    static void collectTexts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The shown text view with the text, after laying the screen out so that lists have rows. */
    public static TextView shown(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
        return find(decor, text);
    }

    public static boolean shows(Activity activity, String text) {
        return shown(activity, text) != null;
    }

    /** Waits until the screen shows the text, and returns its view. */
    public static TextView waitForText(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(() -> shown(activity, text) != null);
        return shown(activity, text);
    }

    /** Waits until the screen no longer shows the text. */
    public static void waitGone(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(() -> shown(activity, text) == null);
    }

    /** Taps the row that shows the text, as its list view does; a static list's row takes the tap. */
    public static void tapRow(Activity activity, String text) throws Exception {
        View view = waitForText(activity, text);
        AdapterView<?> list = listShowing(activity.getWindow().getDecorView(), text);
        if (list == null) {
            while (!(view.getParent() instanceof StaticListView)) {
                view = (View) view.getParent();
            }
            view.performClick();
            return;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
    }

    static AdapterView<?> listShowing(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof AdapterView && find(root, text) != null) {
            return (AdapterView<?>) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                AdapterView<?> found = listShowing(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row with the id, in whichever list of the activity holds it. */
    public static void tapRow(Activity activity, long id) {
        if (!tapRow(activity.getWindow().getDecorView(), id)) {
            throw new AssertionError("no list row " + id);
        }
    }

    static boolean tapRow(View view, long id) {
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
                if (tapRow(((ViewGroup) view).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The laid-out list row that shows the text, once it shows. */
    public static View row(Activity activity, String text) throws Exception {
        View row = waitForText(activity, text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps what shows the text: its list row, or the view that takes the click. */
    public static void click(Activity activity, String text) throws Exception {
        View view = waitForText(activity, text);
        while (!(view.getParent() instanceof ListView) && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        AppTestCase.waitFor(() -> true);
    }

    /** Taps what shows the text and returns the intent that the tap started. */
    public static Intent tap(Activity activity, String text) throws Exception {
        click(activity, text);
        return AppTestCase.nextStarted(activity);
    }

    /** Opens the search action of the screen's menu and types the text into its field. */
    public static void search(Activity activity, String text) throws Exception {
        MenuItem item = Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((EditText) MenuItemCompat.getActionView(item)).setText(text);
        AppTestCase.waitFor(() -> true);
    }

    /** Filters the screen by one term: the filter screen's spinner of the category set to it. */
    public static void filter(Activity activity, String category, int termPosition) throws Exception {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_term_filter);
        Intent request = AppTestCase.nextStarted(activity);
        TermFilterActivity filter = AppTestCase.follow(request);
        View row = waitForText(filter, category);
        while (row.findViewById(R.id.term_filter_spinner) == null) {
            row = (View) row.getParent();
        }
        ((Spinner) row.findViewById(R.id.term_filter_spinner)).setSelection(termPosition);
        // A spinner tells of its new selection when it is laid out.
        waitForText(filter, category);
        filter.findViewById(R.id.apply_filters_button).performClick();
        answer(activity, request, filter);
    }

    /** Hands the result that the finished child screen set back to the screen that started it. */
    public static void answer(Activity caller, Intent started, Activity child) throws Exception {
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        AppTestCase.waitFor(() -> true);
    }

    /** Hands a decoded code to the activity's scanner view the way its camera decoder does. */
    public static void scan(Activity activity, String text) throws Exception {
        // The camera hands on a code only after what the screen posted has run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        BarcodeView scanner = find(activity.getWindow().getDecorView(), BarcodeView.class);
        Field field = BarcodeView.class.getDeclaredField("resultCallback");
        field.setAccessible(true);
        Message message = Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        ((Handler.Callback) field.get(scanner)).handleMessage(message);
    }

    /** A browser, maps and mail app on the device, for links that check that something opens them. */
    public static void installBrowser() {
        ShadowPackageManager packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataScheme("geo");
        packageManager.addIntentFilterForActivity(browser, filter);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(browser, mail);
    }

    /** The first value of the column in the rows that the selection picks, or null. */
    public static String value(Uri uri, String column, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, selection, args, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static int count(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** What the server replacement serves on a GET of the active gathering's resource, as the app asks. */
    public static String served(String resource) throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Response response = app.getAPIEndpoint().get(app.getActiveGathering().getConfiguration().getResourceUri(resource));
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /** The records the server replacement serves of the active gathering's resource. */
    public static JsonArray servedRecords(String resource) throws Exception {
        return new JsonParser().parse(served(resource)).getAsJsonArray();
    }

    /** The served record whose field has the value, or null. */
    public static JsonObject record(JsonArray records, String field, Object value) {
        for (JsonElement record : records) {
            JsonElement found = record.getAsJsonObject().get(field);
            if (found != null && !found.isJsonNull() && found.getAsString().equals(String.valueOf(value))) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    /** A call at the server replacement as another client: body JSON or null; token of a login or null. */
    public static String call(String method, String url, String token, String json) throws Exception {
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
    public static String token(String base, String email, String password) throws Exception {
        String answer = call("POST", base + "/apps/APP_ID/sessions", null, "{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}");
        return new JsonParser().parse(answer).getAsJsonObject().get("access_token").getAsString();
    }
}
