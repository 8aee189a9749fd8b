/*
 * Repeats a caller's Runnable on the main looper: each tick runs the caller's code and then posts
 * itself again, so the chain lasts until stop removes it.
 */
package com.prirovio.kajianBuyaYahya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). The players use it
 * to blink the current time.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable runnable) {
        tick = new Runnable() {

            @Override
            public void run() {
                // The caller's code runs before the next tick is queued, so an exception in it
                // ends the chain.
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * A second start() restarts the interval rather than adding another chain of ticks.
     */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick comes one interval later, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
