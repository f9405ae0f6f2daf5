package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** Steps the people, exhibitor and message tests share: menu, lists, search, filter, results. */
public class PeopleSteps {

    /** Taps the sliding-menu row of the feature and returns the intent it started. */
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

    /** The first visible text view under root whose text contains the text, or null. */
    static TextView find(View root, String text) {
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

    /** The visible text view showing the text, after laying the screen out so lists have rows. */
    public static TextView shown(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
        return find(decor, text);
    }

    public static TextView waitShown(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(() -> shown(activity, text) != null);
        return shown(activity, text);
    }

    public static void waitGone(final Activity activity, final String text) throws Exception {
        AppTestCase.waitFor(() -> shown(activity, text) == null);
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
        View row = waitShown(filter, category);
        while (row.findViewById(R.id.term_filter_spinner) == null) {
            row = (View) row.getParent();
        }
        ((Spinner) row.findViewById(R.id.term_filter_spinner)).setSelection(termPosition);
        // A spinner tells of its new selection when it is laid out.
        AppTestCase.waitFor(() -> shown(filter, category) != null);
        filter.findViewById(R.id.apply_filters_button).performClick();
        answer(activity, request, filter);
    }

    /** Taps what shows the text and returns the intent that the tap started. */
    public static Intent tap(Activity activity, String text) throws Exception {
        click(activity, text);
        return AppTestCase.nextStarted(activity);
    }

    /** Taps what shows the text: its list row, or the view that takes the click. */
    public static void click(Activity activity, String text) throws Exception {
        View view = waitShown(activity, text);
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

    /** What the server replacement serves of the gathering's resource to the app's identity. */
    public static String served(String resource) throws Exception {
        com.zenmebex.android.Application app = (com.zenmebex.android.Application) RuntimeEnvironment.getApplication();
        okhttp3.Response response = app.getAPIEndpoint().get(app.getActiveGathering().getConfiguration().getResourceUri(resource));
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /** Picks the menu item as the user would. */
    public static void menu(Activity activity, int itemId) throws Exception {
        AppTestCase.waitFor(() -> true);
        Shadows.shadowOf(activity).clickMenuItem(itemId);
        AppTestCase.waitFor(() -> true);
    }

    /** Hands the result that the finished child screen set back to the screen that started it. */
    public static void answer(Activity caller, Intent started, Activity child) throws Exception {
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        AppTestCase.waitFor(() -> true);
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
}
