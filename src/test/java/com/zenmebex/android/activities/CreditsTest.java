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
    static StringBuilder DBG = new StringBuilder();
    static void dump(android.view.View v, String indent) {
        DBG.append(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + " h=" + v.getHeight() + "\n");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void myCreditsChartTabsSearchRefreshAndEmailReport() throws Exception {
        Activity home = openApp("single");
        login("ada@example.com", "lovelace1");
        final MyCreditsListActivity credits = follow(ScreenSteps.openFromMenu(home, "my_credits"));
        ScreenSteps.waitForText(credits, "of 10 max credits");
        try { ScreenSteps.waitForText(credits, "Opening Keynote"); } catch (AssertionError e) {
            android.database.Cursor c = app().getContentResolver().query(com.zenmebex.android.data.providers.CreditAwardProvider.getContentUri(1), new String[]{"_id","label","event_name","event_id","amount","awarded_at","display_awarded_at"}, null, null, null);
            DBG.append("rows " + android.database.DatabaseUtils.dumpCursorToString(c));
            dump(credits.getWindow().getDecorView(), "");
            java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/tg2/dbg.txt"), DBG.toString().getBytes());
            throw e;
        }

        ScreenSteps.search(credits, "Keynote");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return credits.searchFragment.getListAdapter().getCount() == 1;
            }
        });

        shadowOf(credits).clickMenuItem(R.id.action_refresh);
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
