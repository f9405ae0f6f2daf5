package com.zenmebex.android.activities;

import android.content.Intent;
import android.view.ViewGroup;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.Config;
import com.zenmebex.android.data.configuration.Feature;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HomeActivityTest extends AppTestCase {

    @Test
    public void homeButtonsAndFeaturedTabsOpenTheirScreens() throws Exception {
        HomeActivity home = (HomeActivity) openApp("single");
        List<String> opened = new ArrayList<String>();
        for (ViewGroup buttons : new ViewGroup[]{home.homeButtonsLayout, home.featuredButtonsLayout}) {
            // The featured tabs end with "More", which opens the menu rather than a screen.
            int count = buttons == home.featuredButtonsLayout ? buttons.getChildCount() - 1 : buttons.getChildCount();
            for (int i = 0; i < count; i++) {
                buttons.getChildAt(i).performClick();
                Intent intent = nextStarted(home);
                Feature feature = home.getFeatures().get(intent.getStringExtra("feature_id"));
                assertEquals(feature.getActivityClass().getName(), intent.getComponent().getClassName());
                assertFalse(follow(intent).isFinishing());
                opened.add(feature.getId());
            }
        }
        assertEquals(Arrays.asList("events", "schedule", "speakers", "exhibitors", "attendees", "messages",
                "calendar", "members", "profile"), opened);
    }

    @Test
    public void promoImageTapOpensItsLink() throws Exception {
        final HomeActivity home = (HomeActivity) openApp("single");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.contentImageView.getLoadedImage() != null;
            }
        });
        home.contentImageView.performClick();
        Intent intent = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Config.SERVER_URL + "/files/info.html", intent.getDataString());
    }
}
