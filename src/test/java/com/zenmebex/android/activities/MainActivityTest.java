package com.zenmebex.android.activities;

import android.content.Intent;

import com.zenmebex.android.AppTestCase;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launchOpensGatheringList() throws Exception {
        startServer("multi");
        MainActivity main = launch(MainActivity.class, new Intent());
        final ShadowActivity shadow = Shadows.shadowOf(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        assertEquals(GatheringListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
