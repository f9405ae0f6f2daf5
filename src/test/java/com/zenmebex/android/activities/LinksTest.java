package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenmebex.android.AppTestCase;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LinksTest extends AppTestCase {

    @Test
    public void linkListOpensLinkInBrowser() throws Exception {
        Activity home = openApp("single");
        LinkListActivity links = follow(FeatureSteps.openFromMenu(home, "links"));
        FeatureSteps.waitForText(links, "Everything about the conference.");
        FeatureSteps.tapRow(links, "Conference website");
        Intent view = nextStarted(links);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.getBaseUrl() + "/files/info.html", view.getDataString());
    }

    @Test
    public void customLinkOpensConfiguredLinkAndCloses() throws Exception {
        // A browser is installed.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ShadowPackageManager packages = Shadows.shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, filter);

        Activity home = openApp("single");
        CustomLinkActivity custom = follow(FeatureSteps.openFromMenu(home, "custom_link"));
        Intent view = nextStarted(custom);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.getBaseUrl() + "/api.eventhost.example/private_links/1", view.getDataString());
        assertTrue(custom.isFinishing());
    }
}
