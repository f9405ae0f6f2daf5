package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.Gathering;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import okhttp3.Response;

/** Steps the registration, site map, task, gaming and credit tests share. */
public class ScreenSteps {

    /** Taps the sliding-menu row with the feature's label and returns the intent it started. */
    public static Intent openFromMenu(Activity shell, String featureId) throws Exception {
        String label = ((Application) shell.getApplication()).getActiveGathering()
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

    /** The first shown text view under root whose text contains the text, or null. */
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
        return null;
    }

    /** Waits until the screen shows the text, and returns its view. */
    public static TextView waitForText(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), text) != null;
            }
        });
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Logs in as the login screen does, and waits until the configuration reload that the login
     * runs on its own thread has asked for the sync (it announces ACTION_CHANGED after that).
     */
    public static void login(String email, String password) throws Exception {
        final boolean[] changed = {false};
        Application app = (Application) RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter(AppConfiguration.ACTION_CHANGED));
        app.authenticated(app.getAPIEndpoint().authenticate(app.getAppConfiguration().getAuthenticationUri(), email, password));
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changed[0];
            }
        });
    }

    /** Logs in and runs the sync of the user's data that the login starts. */
    public static void loginAndSync(AppTestCase test, String email, String password) throws Exception {
        login(email, password);
        test.runServices();
    }

    /** Builds the screen's options menu as the action bar does and returns one of its items. */
    public static MenuItem menuItem(Activity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Expands the screen's search action and types the text into its field. */
    public static void search(Activity activity, String text) {
        MenuItem search = menuItem(activity, R.id.action_search);
        search.expandActionView();
        ((EditText) search.getActionView()).setText(text);
    }

    /** The list row that shows the text, once it shows. */
    public static View row(Activity activity, String text) throws Exception {
        View row = waitForText(activity, text);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the list row that shows the text. */
    public static void clickRow(Activity activity, String text) throws Exception {
        View row = row(activity, text);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** What the server serves now for one of the active gathering's resources, as the app asks. */
    public static String serverResource(Application app, String resource) throws Exception {
        Gathering gathering = app.getActiveGathering();
        Response response = gathering.getEndpoint().get(gathering.getConfiguration().getResourceUri(resource));
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }
}
