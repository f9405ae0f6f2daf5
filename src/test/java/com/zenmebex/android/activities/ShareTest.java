package com.zenmebex.android.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;

import com.zenmebex.android.AppTestCase;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class ShareTest extends AppTestCase {

    /** The text of the intent the screen's share action offers (kept by the support library's chooser model). */
    static String sharedText(FeatureActivity activity) throws Exception {
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent intent = (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return activity.shareActionProvider == null || intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    static void waitForSharedText(final FeatureActivity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text.equals(sharedText(activity));
            }
        });
    }

    @Test
    public void sharingASessionOrAMeetingNamesIt() throws Exception {
        openApp("single");
        // Extras as EventListLoader and ScheduledEventListActivity give them.
        waitForSharedText(launch(EventActivity.class, new Intent(app(), EventActivity.class).putExtra("event_id", 1002L)),
                "I'm attending Robotics Workshop at Demo Conference");
        waitForSharedText(launch(MeetingActivity.class, new Intent(app(), MeetingActivity.class).putExtra("meeting_id", 601L)),
                "I'm attending Program Committee at Demo Conference");
    }
}
