package com.zenmebex.android.data.mappings;

import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for display in the gathering's time zone and locale, so times read as local to
 * the gathering wherever the device is.
 */
public class GatheringDateFormatter {
    final Gathering gathering;
    final Locale locale;

    public GatheringDateFormatter(Gathering gathering) {
        this.gathering = gathering;
        this.locale = Locale.forLanguageTag(gathering.getLocale());
    }

    public String format(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(gathering.getTimeZone());
        return format.format(date);
    }

    /**
     * Takes a server timestamp (DateFormats.getServerFormat). Returns null when the text is
     * missing or cannot be parsed.
     */
    public String format(String serverDate, String pattern) {
        if (serverDate == null) {
            return null;
        }
        try {
            return format(DateFormats.getServerFormat().parse(serverDate), pattern);
        } catch (ParseException e) {
            Log.printStackTrace(e);
            return null;
        }
    }
}
