/*
 * Wraps Android logging so that, when Config.REPORT_EXCEPTIONS is set, messages go to Crashlytics
 * instead of logcat. Each level method picks one destination. logCrashlytics then decides, from
 * Config.PRODUCTION and the level, how the message is recorded.
 */
package com.zenmebex.android.util;

import com.crashlytics.android.Crashlytics;
import com.zenmebex.android.Config;

public class Log {
    public static void e(String tag, String message) {
        if (Config.REPORT_EXCEPTIONS) {
            logCrashlytics(LogLevel.ERROR, tag, message);
        } else {
            android.util.Log.e(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (Config.REPORT_EXCEPTIONS) {
            logCrashlytics(LogLevel.WARN, tag, message);
        } else {
            android.util.Log.w(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (Config.REPORT_EXCEPTIONS) {
            logCrashlytics(LogLevel.INFO, tag, message);
        } else {
            android.util.Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (Config.REPORT_EXCEPTIONS) {
            logCrashlytics(LogLevel.DEBUG, tag, message);
        } else {
            android.util.Log.d(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (Config.REPORT_EXCEPTIONS) {
            logCrashlytics(LogLevel.VERBOSE, tag, message);
        } else {
            android.util.Log.v(tag, message);
        }
    }

    /**
     * When reporting is on, the stack trace text is logged at INFO under the tag "SysErr", so it
     * travels through the same Crashlytics path as other messages.
     */
    public static void printStackTrace(Throwable error) {
        if (Config.REPORT_EXCEPTIONS) {
            i("SysErr", android.util.Log.getStackTraceString(error));
        } else {
            error.printStackTrace();
        }
    }

    /**
     * Always prints to standard error first; the Crashlytics exception report is added only when
     * reporting is on.
     */
    public static void logException(Throwable exception) {
        exception.printStackTrace();

        if (Config.REPORT_EXCEPTIONS) {
            Crashlytics.logException(exception);
        }
    }

    private static void logCrashlytics(LogLevel level, String tag, String message) {
        // In production, DEBUG and VERBOSE (levels below INFO's 4) are recorded as one
        // preformatted string. For example, DEBUG with tag "Net" and message "ok" gives "D/Net:
        // ok". In all other cases level, tag and message are passed separately.
        if (Config.PRODUCTION && level.logLevel < 4) {
            Crashlytics.log(level.prefix + "/" + tag + ": " + message);
        } else {
            Crashlytics.log(level.logLevel, tag, message);
        }
    }

    public enum LogLevel {
        ERROR(6, "E"),
        WARN(5, "W"),
        INFO(4, "I"),
        DEBUG(3, "D"),
        VERBOSE(2, "V");

        /**
         * Uses the same numbers as the android.util.Log priorities, so the value can be passed
         * straight to the priority-taking log call.
         */
        private int logLevel;
        public String prefix;

        LogLevel(int logLevel, String prefix) {
            this.logLevel = logLevel;
            this.prefix = prefix;
        }
    }
}
