package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CreditsTest extends AppTestCase {

    /**
     * Logs in as the login screen does, and waits until the configuration reload that the login
     * runs on its own thread has asked for the sync (it announces ACTION_CHANGED after that),
     * without running that sync.
     */
    static void loginWithoutSync(String email, String password) throws Exception {
        final boolean[] changed = {false};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter(AppConfiguration.ACTION_CHANGED));
        app().authenticated(app().getAPIEndpoint().authenticate(app().getAppConfiguration().getAuthenticationUri(), email, password));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changed[0];
            }
        });
    }

    @Test
    public void myCreditsRefreshedChartTabsSearchAndEmailReport() throws Exception {
        Activity home = openApp("single");
        // Logged in, with the sync of Ada's data not run yet: the screen starts empty.
        loginWithoutSync("ada@example.com", "lovelace1");
        MyCreditsListActivity first = follow(Steps.openFromMenu(home, "my_credits"));
        Steps.waitForText(first, "0.00 CE credits earned");
        Steps.waitForText(first, "of 10 max credits");
        shadowOf(first).clickMenuItem(R.id.action_refresh);
        Steps.waitForText(first, "1.50 CE credits earned");

        // Opened again: a tab for all credits, then one per credit type of the awards.
        final MyCreditsListActivity credits = follow(Steps.openFromMenu(first, "my_credits"));
        assertEquals(3, credits.getSupportActionBar().getTabCount());
        assertEquals("Total Credits", credits.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Ethics credits", credits.getSupportActionBar().getTabAt(2).getText());
        Steps.waitForText(credits, "1.50 Total Credits earned");
        Steps.waitForText(credits, "Opening Keynote");

        Steps.search(credits, "Keynote");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return credits.searchFragment.getListAdapter().getCount() == 1;
            }
        });

        shadowOf(credits).clickMenuItem(R.id.action_export);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("Report Sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("ada@example.com", server.getReceived("email_reports").get(0).get("email").getAsString());
    }
}
