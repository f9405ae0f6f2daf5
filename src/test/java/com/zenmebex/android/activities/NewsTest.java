package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class NewsTest extends AppTestCase {

    @Test
    public void newsFeedItemsListAndArticleOpensInBrowser() throws Exception {
        Activity home = openApp("single");
        NewsFeedListActivity feeds = follow(Steps.openFromMenu(home, "news_feeds"));
        Steps.tapRow(feeds, "Conference News");
        Intent open = nextStarted(feeds);
        assertEquals(801, open.getLongExtra("news_feed_id", 0));

        NewsFeedActivity feed = follow(open);
        Steps.tapRow(feed, "Venue map updated");
        Steps.waitForText(feed, "Pick up your badge in the Main Hall lobby.");
        assertFalse(Steps.shows(feed, feed.getString(R.string.no_items)));
        Intent article = nextStarted(feed);
        assertEquals("news_feeds", article.getStringExtra("feature_id"));
        BrowserActivity browser = follow(article);
        assertEquals(server.getBaseUrl() + "/files/info.html#map",
                Shadows.shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
