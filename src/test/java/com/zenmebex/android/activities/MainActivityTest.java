package com.zenmebex.android.activities;

import android.app.Activity;

import com.zenmebex.android.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestCase {

    @Test
    public void multiGatheringLaunchOpensGatheringList() throws Exception {
        Activity first = openApp("multi");
        assertTrue(first instanceof GatheringListActivity);
    }

    @Test
    public void singleGatheringLaunchOpensItsHome() throws Exception {
        Activity first = openApp("single");
        assertTrue(first instanceof HomeActivity);
        assertEquals(1, app().getActiveGathering().getId());
    }
}
