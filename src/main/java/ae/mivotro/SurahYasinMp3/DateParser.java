package ae.mivotro.SurahYasinMp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 as RSS writes its pubDate ("Mon, 06 Jan 2025 08:00:00
 * GMT", the day name and the seconds optional, a zone name or a numeric zone), and ISO 8601 with
 * the zone as Z or ±hh:mm ("2025-01-06T08:00:00Z").
 */
final class DateParser {
    private static final String[] RFC_822 = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm z"
    };
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateParser() {
    }

    /**
     * The date the text names, or null when it is in none of the forms read here.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : RFC_822) {
            Date date = parse(text, pattern);
            if (date != null) {
                return date;
            }
        }
        // SimpleDateFormat's Z reads +hhmm, so the ISO zone is rewritten to that form.
        return parse(text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"), ISO_8601);
    }

    /**
     * The date when the whole text fits the pattern, else null.
     */
    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }
}
