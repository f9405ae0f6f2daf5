package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.zenmebex.android.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LinksTest extends AppTestCase {

    @Test
    public void linkListOpensLinkInBrowser() throws Exception {
        Activity home = openApp("single");
        LinkListActivity links = follow(Steps.openFromMenu(home, "links"));
        Steps.waitForText(links, "Everything about the conference.");
        Steps.tapRow(links, "Conference website");
        Intent view = nextStarted(links);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.getBaseUrl() + "/files/info.html", view.getDataString());
    }

    @Test
    public void customLinkOpensConfiguredLinkAndCloses() throws Exception {
        Steps.installBrowser();

        Activity home = openApp("single");
        CustomLinkActivity custom = follow(Steps.openFromMenu(home, "custom_link"));
        Intent view = nextStarted(custom);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.getBaseUrl() + "/api.eventhost.example/private_links/1", view.getDataString());
        assertTrue(custom.isFinishing());
    }
}
