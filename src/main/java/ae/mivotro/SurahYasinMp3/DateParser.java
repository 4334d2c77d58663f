/*
 * Turns RSS pubDate text into a Date by trying four strict SimpleDateFormat patterns in turn. The
 * first pattern that reads the whole text decides the result. For example, "06 Jan 2025 08:00 GMT"
 * fails the two patterns that need "EEE, " and fails the one with seconds, and so it matches the
 * fourth.
 */
package ae.mivotro.SurahYasinMp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 as RSS writes its pubDate ("Mon, 06 Jan 2025 08:00:00
 * GMT", the day name and the seconds optional, a zone name or a numeric zone).
 */
final class DateParser {
    /**
     * The patterns with seconds come before the ones without. Since every pattern must read the
     * whole text, the order cannot make a text with seconds parse wrongly.
     */
    private static final String[] RFC_822 = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z"
    };

    private DateParser() {
    }

    /**
     * The date the text names, or null when it is in none of the forms read here.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Spaces around the text would otherwise leave the position short of the length and fail
        // every pattern.
        text = text.trim();
        for (String pattern : RFC_822) {
            Date date = parse(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * The date when the whole text fits the pattern, else null.
     */
    private static Date parse(String text, String pattern) {
        // Locale.US makes the English day and month names parse whatever the device's language is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Strict mode rejects out-of-range fields such as day 32, instead of rolling them into the
        // next month.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // A failed parse returns null, and a partial match leaves text unread, so both give null.
        // Empty text also gives null.
        return position.getIndex() == text.length() ? date : null;
    }
}
