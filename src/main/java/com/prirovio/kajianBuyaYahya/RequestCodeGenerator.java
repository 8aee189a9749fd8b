/*
 * Produces distinct ints for PendingIntent request codes from one static AtomicInteger, which
 * several threads can call at once without getting the same value twice.
 */
package com.prirovio.kajianBuyaYahya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. PendingIntents that differ only in extras and share a
 * request code count as one, so each one needs its own code.
 */
public final class RequestCodeGenerator {

    /**
     * Seeded from the clock: the system may still hold PendingIntents made by an earlier process,
     * and a counter starting at 0 again would hand their codes out a second time.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE rather than failing, and keeps
        // counting from there.
        return counter.incrementAndGet();
    }
}
