package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for the player's times and the download progress. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /** @param format a string with the two sizes as %1$s and %2$s */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** @param format a string with the size as %1$s */
    public static String formatProgress(Context context, long doneBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes));
    }

    /** A byte count in the KiB units the progress bars count in, so that it fits an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
