package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenmebex.android.AppTestCase;
import com.zenmebex.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestCase {

    @Test
    public void multiGatheringLaunchOpensGatheringList() throws Exception {
        Activity first = openApp("multi");
        assertTrue(first instanceof GatheringListActivity);
        assertTrue(app().getIdentification().isIdentified());
        assertTrue(app().isAppConfigurationLoaded());
        // The list's layout and its item rows show the served gatherings: the home one first,
        // the other under the future ones.
        assertEquals("Demo Conference", ((TextView) first.findViewById(R.id.gathering_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.future_gatherings).getVisibility());
    }

    @Test
    public void singleGatheringLaunchOpensItsHome() throws Exception {
        Activity first = openApp("single");
        assertTrue(first instanceof HomeActivity);
        assertEquals(1, app().getActiveGathering().getId());
    }

    @Test
    public void launchWithoutServerOffersTryAgainThenGoesOn() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        assertNotNull(main.findViewById(R.id.launch_image));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        Button retry = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Try Again", retry.getText().toString());

        startServer("multi");
        retry.performClick();
        assertTrue(follow(nextStarted(main)) instanceof GatheringListActivity);
    }
}
