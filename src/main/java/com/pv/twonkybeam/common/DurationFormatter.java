/*
 * Converts media metadata text to numbers and back. Durations are folded field by field in base 60
 * into milliseconds and then into the caller's unit. Dates are tried against three patterns, most
 * complete first. The format methods turn those numbers into display text, and 0 means unknown for
 * both durations and dates.
 */
package com.pv.twonkybeam.common;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Reads and writes the durations ("H:MM:SS.mmm") and dates ("yyyy-MM-dd[THH:mm:ss]") of media
 * metadata.
 */
public class DurationFormatter {
    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /**
     * Reads "[[H:]M:]S[.fraction]"; null or unreadable text gives 0.
     */
    public static long parseDuration(String duration, TimeUnit unit) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        try {
            double seconds = 0;
            // Each colon-separated field multiplies the total so far by 60 before being added. For
            // "1:02:03.5" the total goes 1, then 62, then 3723.5 seconds. A bare "90" stays 90
            // seconds.
            for (String field : duration.trim().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(field);
            }
            // The value is rounded to whole milliseconds first, and the conversion then truncates,
            // so seconds as the unit turn 3723.5 s into 3723.
            return unit.convert(Math.round(seconds * 1000), TimeUnit.MILLISECONDS);
        } catch (NumberFormatException e) {
            // Any field that is not a number, such as "1:xx", turns the whole duration into 0.
            return 0;
        }
    }

    /**
     * @return "M:SS", or "H:MM:SS" from one hour on or when forceHours is set.
     */
    public static String formatDuration(long ms, boolean forceHours) {
        // Negative input is clamped to 0, and the part below one second is dropped.
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0 || forceHours) {
            // For example, 3723500 ms is 3723 s, which formats as "1:02:03". With forceHours,
            // 65000 ms becomes "0:01:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Without hours, 65000 ms formats as "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Formats a metadata duration string for display. */
    public static String format(String duration) {
        return formatDuration(parseDuration(duration, TimeUnit.MILLISECONDS), false);
    }

    /**
     * @return the date as milliseconds since the epoch, 0 when it cannot be read.
     */
    public static long parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                // parse() does not need to consume the whole text, so "yyyy-MM-dd" would accept a
                // full timestamp and drop its time. That is why the longer patterns are tried
                // first. A new formatter is built for each attempt, so no instance is shared
                // between threads.
                return new SimpleDateFormat(pattern, Locale.US).parse(date.trim()).getTime();
            } catch (ParseException e) {
                // try the next, shorter pattern
            }
        }
        return 0;
    }

    /** @return the date in the user's medium date format, "" for 0. */
    public static String formatDate(long date) {
        // A date of 0 stands for unknown here, so it formats as an empty string.
        return date == 0 ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(date));
    }

    /** Formats a metadata date string; text that is no date is returned as it is. */
    public static String formatDate(String date) {
        long time = parseDate(date);
        // When parsing fails, the input comes back as it was, which is null for null input.
        return time == 0 ? date : formatDate(time);
    }
}
