package com.zenmebex.android.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;

import com.zenmebex.android.data.configuration.ColorMap;

import java.util.Date;

public class Strings {

    /**
     * Sets the height of the lines it covers, in dp, keeping the text on its baseline.
     */
    public static class DefinedLineHeightSpan implements LineHeightSpan {
        final int height;

        public DefinedLineHeightSpan(int height) {
            this.height = Math.round(height * Resources.getSystem().getDisplayMetrics().density);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            int originalHeight = fm.descent - fm.ascent;
            if (originalHeight <= 0) {
                return;
            }
            // The descent keeps its share of the line, and the ascent takes the rest.
            fm.descent = Math.round(fm.descent * (height / (float) originalHeight));
            fm.ascent = fm.descent - height;
        }
    }

    /**
     * Joins the parts that are not null or empty, so join(" ", "Ada", null, "Lovelace") gives
     * "Ada Lovelace". Never returns null; with no parts the result is "".
     */
    public static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Upper-cases the first character, so "bearer" gives "Bearer".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static boolean isEmptyOrWhitespace(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Appends the text with its lines set to the given height in dp.
     */
    public static void appendLine(SpannableStringBuilder builder, String text, int lineHeight) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new DefinedLineHeightSpan(lineHeight), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * How far the later date is from the earlier one, in whole minutes, hours or days, for example
     * "3 hours"; callers put their own words before it.
     */
    public static String timeDifference(Date later, Date earlier) {
        long count = (later.getTime() - earlier.getTime()) / DateUtils.MINUTE_IN_MILLIS;
        String unit = "minute";
        if (count >= 24 * 60) {
            count /= 24 * 60;
            unit = "day";
        } else if (count >= 60) {
            count /= 60;
            unit = "hour";
        }
        return count + " " + unit + (count == 1 ? "" : "s");
    }

    /**
     * Credits are "amount|label" entries joined by "||". Each entry becomes one line with the
     * amount in bold and the label after it in the secondary color, for example "1.5 CME".
     */
    public SpannableString buildCreditTypes(String credits, ColorMap colorMap) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String[] entries = credits.split("\\|\\|");
        for (int i = 0; i < entries.length; i++) {
            if (i > 0) {
                builder.append("\n");
            }
            String[] parts = entries[i].split("\\|", 2);
            int start = builder.length();
            builder.append(parts[0]);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(colorMap.getColor(ColorMap.TextColor.PRIMARY.colorName)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (parts.length > 1) {
                builder.append(" ");
                start = builder.length();
                builder.append(parts[1]);
                builder.setSpan(new ForegroundColorSpan(colorMap.getColor(ColorMap.TextColor.SECONDARY.colorName)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return SpannableString.valueOf(builder);
    }
}
