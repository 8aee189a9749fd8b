package com.prirovio.kajianBuyaYahya;

/**
 * How a podcast episode is played when it is not in the cache yet. The constant names are stored
 * as the values of the player mode preference.
 */
public enum PlayerMode {
    /** Plays straight from the network. */
    STREAM,
    /** Downloads into the cache first and plays from there. */
    DOWNLOAD
}
