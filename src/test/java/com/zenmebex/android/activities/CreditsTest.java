package com.zenmebex.android.activities;

import android.app.Activity;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CreditsTest extends AppTestCase {

    @Test
    public void myCreditsRefreshedChartTabsSearchAndEmailReport() throws Exception {
        Activity home = openApp("single");
        // Logged in, with the sync of Ada's data not run yet: the screen starts empty.
        ScreenSteps.login("ada@example.com", "lovelace1");
        MyCreditsListActivity first = follow(ScreenSteps.openFromMenu(home, "my_credits"));
        ScreenSteps.waitForText(first, "0.00 CE credits earned");
        ScreenSteps.waitForText(first, "of 10 max credits");
        shadowOf(first).clickMenuItem(R.id.action_refresh);
        ScreenSteps.waitForText(first, "1.50 CE credits earned");

        // Opened again: a tab for all credits, then one per credit type of the awards.
        final MyCreditsListActivity credits = follow(ScreenSteps.openFromMenu(first, "my_credits"));
        assertEquals(3, credits.getSupportActionBar().getTabCount());
        assertEquals("Total Credits", credits.getSupportActionBar().getTabAt(0).getText());
        assertEquals("Ethics credits", credits.getSupportActionBar().getTabAt(2).getText());
        ScreenSteps.waitForText(credits, "1.50 Total Credits earned");
        ScreenSteps.waitForText(credits, "Opening Keynote");

        ScreenSteps.search(credits, "Keynote");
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
