/*
 * Holds three tag strings for a track in package-private fields that stay null until set.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * Tags of a track for the track-info dialog.
 */
final class TrackDetails {

    String artist;

    String album;

    String year;
}
