package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** Steps the profile, information and media tests share: login, the sliding menu, what shows. */
public class FeatureSteps {

    /**
     * Logs in, then waits for the configuration that the login reloads in the background and runs
     * the sync it starts, so the visitor's own records are in the gathering's database.
     */
    public static void login(AppTestCase test, String email, String password) throws Exception {
        final AtomicBoolean changed = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.set(true);
            }
        }, new IntentFilter(AppConfiguration.ACTION_CHANGED));
        test.login(email, password);
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changed.get();
            }
        });
        test.runServices();
    }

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

    /** Waits until a list on the screen has a row showing the text, then taps that row. */
    public static void tapRow(final Activity activity, final String text) throws Exception {
        final ListView[] list = new ListView[1];
        final int[] position = new int[1];
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = findList(activity.getWindow().getDecorView());
                for (int i = 0; list[0] != null && i < list[0].getAdapter().getCount(); i++) {
                    if (find(list[0].getAdapter().getView(i, null, list[0]), text) != null) {
                        position[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        list[0].performItemClick(list[0].getAdapter().getView(position[0], null, list[0]), position[0], list[0].getAdapter().getItemId(position[0]));
    }

    static ListView findList(View root) {
        if (root instanceof ListView && root.getVisibility() == View.VISIBLE) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The value view (R.id.value or R.id.toggle_value) of the form row labelled with the string. */
    public static View formField(Activity activity, int containerId, int labelId) {
        String label = activity.getString(labelId);
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            TextView labelView = (TextView) row.findViewById(R.id.label);
            if (labelView != null && label.equals(labelView.getText().toString())) {
                View value = row.findViewById(R.id.toggle_value);
                return value != null ? value : row.findViewById(R.id.value);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** The first visible text view under root whose text contains the given text, or null. */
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

    /** Waits until the activity's window shows the text, and returns its view. */
    public static TextView waitForText(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), text) != null;
            }
        });
        return find(activity.getWindow().getDecorView(), text);
    }
}
