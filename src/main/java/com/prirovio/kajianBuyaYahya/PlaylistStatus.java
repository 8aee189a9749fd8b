/*
 * Names the states of loading, expanding and saving a playlist: each group has an in-progress
 * state followed by its outcomes.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * What Audio281642_PlaylistManager last did with the playlist. Stored and broadcast by name(), so
 * the constants must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
