/*
 * Pure formatting helpers with no state. Times use Locale.US so the digits are ASCII in every
 * locale, while byte sizes follow the device's Formatter units inside a format string the caller
 * passes in.
 */
package ae.mivotro.SurahYasinMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as "m:ss" ("h:mm:ss" from one hour on) and byte counts for the download
 * status.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * A negative time counts as 0, so 0 and -1 both give "0:00". 125000 ms gives "2:05".
     */
    static String formatTime(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        // With 3725 s, hours is 1, minutes is 62 % 60 = 2 and seconds is 5, which prints as
        // "1:02:05".
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    static String formatBytesProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    static int toKilobytes(long bytes) {
        // Integer division truncates, so 1536 bytes give 1 and 1023 bytes give 0.
        return (int) (bytes / 1024);
    }
}
