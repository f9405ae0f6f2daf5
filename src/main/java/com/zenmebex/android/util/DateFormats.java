package com.zenmebex.android.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats shared by the app. Every call returns a new instance, because SimpleDateFormat is
 * not thread-safe.
 */
public class DateFormats {
    /**
     * Timestamps exchanged with the server and stored locally, ISO-8601 in UTC, for example
     * "2024-03-05T14:30:00Z". Parsing also accepts offsets such as "+02:00".
     */
    public static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * Calendar days without a time, as in the gathering's starts_on and ends_on, for example
     * "2024-03-05".
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static DateFormat getServerFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US);
    }

    /**
     * A medium date in the device locale, for example "Mar 5, 2024".
     */
    public static DateFormat getLocaleFormat() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }

    /**
     * Parses text with the given format and writes it again with the pattern, for example
     * "2024-03-05" with "MMMM d" gives "March 5".
     */
    public static String parseAndFormat(DateFormat format, String text, String pattern) throws ParseException {
        Date date = format.parse(text);
        SimpleDateFormat outputFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        outputFormat.setTimeZone(format.getTimeZone());
        return outputFormat.format(date);
    }

    /**
     * Returns 0 when the text is missing or cannot be parsed.
     */
    public static long getDateInMillis(String text, DateFormat format) {
        if (text == null) {
            return 0;
        }
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            Log.printStackTrace(e);
            return 0;
        }
    }

    /**
     * Relative time in the device locale, for example "5 minutes ago" or "in 2 hours".
     */
    public static String getTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
