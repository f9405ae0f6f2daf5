package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.Intent;

import com.zenmebex.android.AppTestCase;

import org.junit.Test;

import java.util.concurrent.Callable;

public class SiteMapTest extends AppTestCase {

    @Test
    public void siteMapsListOpenMapAndLocationShowsItsMap() throws Exception {
        Activity home = openApp("single");
        SiteMapListActivity list = follow(Steps.openFromMenu(home, "site_maps"));
        Steps.tapRow(list, "Venue");
        final SiteMapActivity map = follow(nextStarted(list));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the map image is fetched from the server
                return "Venue".contentEquals(map.getTitle()) && map.mapImageView.getDrawable() != null;
            }
        });

        // A session's room opens the map it is on, named above it.
        Intent location = new Intent(app(), LocationActivity.class).putExtra("location_id", 61L);
        Activity router = launch(LocationActivity.class, location);
        SiteMapActivity roomMap = follow(nextStarted(router));
        Steps.waitForText(roomMap, "Main Hall");
    }
}
