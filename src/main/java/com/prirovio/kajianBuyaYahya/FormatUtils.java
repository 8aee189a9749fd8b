/*
 * Turns millisecond positions and second durations into clock text through one formatter, which
 * adds an hour field only when it is needed. It also turns byte counts into localized size
 * strings, or into KiB units for progress bars.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for times and download sizes on the player screens.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * A position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on. 65000
     * gives "1:05", 3725000 gives "1:02:05".
     */
    public static String formatTime(final int millis) {
        // Integer division drops the sub-second part, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * Like formatTime, but for a duration in seconds, the unit of AudioItem.duration.
     */
    public static String formatDuration(final int seconds) {
        return formatSeconds(seconds);
    }

    private static String formatSeconds(final long seconds) {
        final long hours = seconds / 3600;
        if (hours > 0) {
            // For 3725 s: 3725 / 3600 = 1 hour, 3725 / 60 % 60 = 2 and 3725 % 60 = 5, giving
            // "1:02:05"; Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not padded: 65 s is 1 minute and 5 seconds, "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Fills the template (one placeholder) with the byte count as a file size, e.g. "1.2 MB".
     */
    public static String formatProgress(final Context context, final long bytes, final String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Fills the template (two placeholders) with the byte count and the total as file sizes.
     */
    public static String formatProgress(final Context context, final long bytes, final long total, final String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /**
     * A byte count in KiB, so files up to 2 TiB fit the int a ProgressBar takes. Progress and
     * total are scaled alike.
     */
    public static int toProgressUnits(final long bytes) {
        // Integer division rounds down, so a file under 1024 bytes counts as 0 units.
        return (int) (bytes / 1024);
    }
}
