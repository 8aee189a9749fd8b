/*
 * Cuts off any weekday prefix, then tries each pattern with a strict US-locale SimpleDateFormat
 * and returns the first date that parses, or null.
 */
package com.prirovio.kajianBuyaYahya;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the pubDate of a feed item. Feeds write RFC 822 dates such as
 * "Tue, 05 Mar 2024 10:30:00 GMT" or "5 Mar 2024 10:30 +0100": the weekday and the seconds may
 * be left out, and the zone is a name or an offset.
 */
public final class DateParser {
    /**
     * Tried in order after the weekday is cut off. "z" reads zone names, "Z" offsets.
     */
    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm z", "d MMM yyyy HH:mm Z" };

    private DateParser() {
    }

    /**
     * Null when no pattern reads the text, so callers can fall back to the raw text.
     */
    public static Date parse(final String text) {
        // The weekday is whatever comes before the comma.
        final String date = text.substring(text.indexOf(',') + 1).trim();
        // Text without a comma is used whole, since indexOf gives -1 and substring(0) keeps it
        // all; "5 Mar 2024 10:30 +0100" fails the patterns with seconds and the "z" one, and the
        // last pattern reads it.
        for (final String pattern : PATTERNS) {
            // A new format per call: SimpleDateFormat is not thread-safe.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict, so an impossible date such as 31 Feb fails instead of rolling into March.
            format.setLenient(false);
            try {
                // parse(String) reads from the start of the text and may leave trailing text
                // unread.
                return format.parse(date);
            }
            catch (final ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
