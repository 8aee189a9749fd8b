/*
 * Keeps the podcast playlist in one static field, read and replaced through two package-private
 * methods, so it lasts as long as the process does.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * Holds the podcast's current playlist, so the episode screen finds the list the podcast screen
 * built. Static, so the playlist outlives the activities that use it.
 */
public class Podcast30936_PlaylistManager {
    private static Playlist currentPlaylist;

    /**
     * Null until Podcast30936 has expanded its feed.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
