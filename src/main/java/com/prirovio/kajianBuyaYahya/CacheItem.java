/*
 * Keeps the mutable state of one cached uri as public fields: the kept flag, the file name, the
 * cache or player state and a resume position. The nested enum ties each state to a display
 * string.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;

/**
 * One audio uri's entry in an AudioCacheMap. The map owns its entries and changes them under its
 * own lock; readers such as the cache sync task only look at the fields.
 */
public class CacheItem {

    /**
     * The state of a uri in the cache and in the player. The names are broadcast (STATUS extra)
     * and written to the cache files, so they must not change.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        /**
         * A string resource id, resolved only in getString, so the enum itself needs no context.
         */
        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /**
         * The label shown on the status line for this state.
         */
        public String getString(Context context) {
            return context.getString(label);
        }
    }

    /**
     * The cached flag: the file named by path holds the whole download and is kept.
     */
    public boolean keep;

    /**
     * Name of the cached file inside the cache directory; null until a download is started.
     */
    public String path;

    /**
     * Every new entry, including those from empty(), starts at NONE.
     */
    public CacheState state = CacheState.NONE;

    /**
     * Saved resume position in milliseconds.
     */
    public int progress;

    /**
     * A fresh entry with no file, no position and state NONE, for callers that need an item
     * where no map has one.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller may change it without touching any other
        // entry.
        return new CacheItem();
    }
}
