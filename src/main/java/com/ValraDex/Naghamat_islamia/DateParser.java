/*
 * Tries each pattern in order with the US locale, so English month and day names parse on any
 * device. It returns the first date whose pattern consumes the whole trimmed text.
 */
package com.ValraDex.Naghamat_islamia;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses the dates a podcast feed gives (RFC 822 pubDate, or ISO 8601); null when none fits. */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            // A new formatter is made for each attempt, so no formatter state is shared between
            // calls or threads.
            Date date = new SimpleDateFormat(format, Locale.US).parse(trimmed, position);
            // A partial parse is rejected: "2020-05-01T10:00" stops at index 10 under "yyyy-MM-dd"
            // and at 4 under "yyyy", so it returns null.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
