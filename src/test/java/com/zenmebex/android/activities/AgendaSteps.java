package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.widget.ActionButton;
import com.zenmebex.android.widget.StaticListView;

import java.util.concurrent.Callable;

import okhttp3.Response;

/** Steps the agenda tests share: the sliding menu, what a screen shows, rows, buttons, the server. */
public class AgendaSteps {

    /** Taps the sliding-menu row with the feature's label and returns the intent it started. */
    public static Intent openFromMenu(Activity shell, String featureId) throws Exception {
        String label = ((com.zenmebex.android.Application) shell.getApplication()).getActiveGathering()
                .getConfiguration().getFeatures().get(featureId).getLabel();
        ViewGroup buttons = (ViewGroup) shell.findViewById(R.id.feature_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View row = buttons.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                row.performClick();
                return AppTestCase.nextStarted(shell);
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** The first shown text view under root (list rows included) whose text contains the text. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null) {
            // A list lays out only the rows that fit; its adapter gives every row.
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView found = find(list.getAdapter().getView(i, null, list), text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Waits until the activity's window shows the text, and returns its view. */
    public static TextView waitForText(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity, text);
            }
        });
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Taps the list row that shows the text, as the list view does. */
    public static void tapRow(Activity activity, String text) throws Exception {
        View view = waitForText(activity, text);
        AdapterView<?> list = listShowing(activity.getWindow().getDecorView(), text);
        if (list == null) {
            // A static list: its rows are laid out, and a row takes the tap.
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

    /** Taps the action-bar button (schedule, "My Cal", "Check In") whose label contains the text. */
    public static void tapButton(Activity activity, String label) throws Exception {
        View view = waitForText(activity, label);
        while (!(view instanceof ActionButton)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** What the server replacement serves on a GET of the active gathering's resource. */
    public static JsonArray served(Activity activity, String resource) throws Exception {
        Gathering gathering = ((com.zenmebex.android.Application) activity.getApplication()).getActiveGathering();
        Response response = gathering.getEndpoint().get(gathering.getConfiguration().getResourceUri(resource));
        try {
            return new JsonParser().parse(response.body().string()).getAsJsonArray();
        } finally {
            response.close();
        }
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
}
