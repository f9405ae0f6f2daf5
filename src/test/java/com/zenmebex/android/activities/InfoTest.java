package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoTest extends AppTestCase {

    @Test
    public void infoPagesListAndOpen() throws Exception {
        Activity home = openApp("single");
        InfoListActivity list = follow(Steps.openFromMenu(home, "infos"));
        Steps.waitForText(list, "Venue");
        Steps.tapRow(list, "Wi-Fi");
        Intent open = nextStarted(list);
        assertEquals(401, open.getLongExtra("info_id", 0));

        final InfoActivity info = follow(open);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Wi-Fi".contentEquals(info.getTitle());
            }
        });
        String body = Shadows.shadowOf((WebView) info.findViewById(R.id.info_body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("Network <b>DemoConf</b>"));
    }
}
