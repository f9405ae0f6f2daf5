package com.zenmebex.android.util;

import com.zenmebex.android.Config;

/**
 * Records page views. No analytics service is attached; views are written to the log when
 * analytics are enabled.
 */
public class UserTracker {
    static final String LOG_TAG = "com.zenmebex.android.util.UserTracker";

    public static void pageView(String screen, String title, String path) {
        if (Config.ANALYTICS_ENABLED) {
            Log.i(LOG_TAG, "Page view: " + screen + " \"" + title + "\" " + path);
        }
    }
}
