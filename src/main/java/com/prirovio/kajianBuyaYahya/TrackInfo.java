/*
 * Carries a song title plus six Shoutcast counters in plain package-private fields that the
 * loaders fill after construction. Callers detect that nothing was found by comparing with the one
 * shared instance. Its counters are mutable, so a write to that instance would change it for every
 * holder.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * What the track-info dialog shows of a track: the song title and, for a live stream, the
 * statistics of its Shoutcast server. A loader that finds nothing hands over the one shared
 * {@link #empty()} instance, which Audio281642 tells apart by identity.
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String songTitle;

    int currentListeners;

    /** 0 when the server has no source connected, 1 when the stream is up. */
    int streamStatus;

    int peakListeners;

    int maxListeners;

    int uniqueListeners;

    /** In kbit/s. */
    int bitrate;

    TrackInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The info for a file's embedded title. A file without one gets empty(), so the dialog shows
     * just the item's own title.
     */
    static TrackInfo ofTitle(String title) {
        // Null or "" gives the shared instance; "Talk" gives a new one with all counters at zero.
        return title == null || title.length() == 0 ? EMPTY : new TrackInfo(title);
    }

    /** Never null: "" when there is no song title. */
    String getSongTitle() {
        return songTitle;
    }
}
