package com.zenmebex.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.android.activities.GatheringListActivity;
import com.zenmebex.android.activities.HomeActivity;
import com.zenmebex.android.activities.MainActivity;
import com.zenmebex.android.activities.Steps;
import com.zenmebex.android.data.configuration.Gathering;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's start command: starts the server replacement and the app from MainActivity, and
 * prints what each screen it opens shows. The variant comes from "zenmebex.server.variant".
 */
public class StartTest extends AppTestCase {

    @Test
    public void start() throws Exception {
        String variant = System.getProperty("zenmebex.server.variant", "multi");
        startServer(variant);
        android.app.Activity screen = show(launch(MainActivity.class, new Intent()));
        screen = follow(nextStarted(screen));
        runServices();
        show(screen);

        if (screen instanceof GatheringListActivity) {
            // Taps the first gathering the visitor may open; MainActivity takes it to its home.
            Gathering open = null;
            for (Gathering gathering : app().getAppConfiguration().getGatherings()) {
                if (open == null && gathering.isAccessible()) {
                    open = gathering;
                }
            }
            View row = find(screen.getWindow().getDecorView(), open.getName());
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
            screen = show(follow(nextStarted(screen)));
            screen = follow(nextStarted(screen));
            runServices();
            show(screen);
            assertEquals(open.getId(), app().getActiveGathering().getId());
        }
        // With a launch gate (terms, lead, login) the gate's screen is the last one shown.
        if (variant.equals("multi") || variant.equals("single")) {
            assertTrue(screen instanceof HomeActivity);
        }
    }

    android.app.Activity show(android.app.Activity screen) {
        List<String> texts = Steps.texts(screen.getWindow().getDecorView());
        System.out.println("== " + screen.getClass().getName() + "\n   " + String.join("\n   ", texts));
        return screen;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
