package com.crashlytics.android;

/**
 * Stand-in for the unserved Crashlytics crash reporting library: there is no reporting service
 * here, so the messages and exceptions handed in are written to the platform log under the tag
 * "Crashlytics" (or the caller's tag).
 */
public class Crashlytics {

    static final String TAG = "Crashlytics";

    public static void log(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        android.util.Log.println(priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.e(TAG, "Reported exception", throwable);
    }
}
