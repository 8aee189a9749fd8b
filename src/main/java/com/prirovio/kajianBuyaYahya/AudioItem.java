/*
 * Carries one playable track: its uri, texts, stream type, and optional tag and feed fields. The
 * predicates classify it by stream type and uri form, which decides how it plays and whether it
 * may be cached. isSameAs and isSameItem compare items by uri alone. writeToParcel and CREATOR
 * must keep the same field order.
 */
package com.prirovio.kajianBuyaYahya;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The uri is its identity: the cache key, the FROM_URI/FILE value of
 * broadcasts and the share text. It is an asset path (relative to the playlist folder), a URL, a
 * live stream URL or, before expansion, a feed. Parcelable so it can travel in intents and saved
 * state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named after the codes of the track-types arrays ("asset", "url", "live",
     * "rss"). Saved by name.
     */
    public enum StreamType {
        ASSET, URL, LIVE, RSS;

        /**
         * Live streams are not downloaded, not used as ringtones and described by the Shoutcast
         * status page.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "live" gives LIVE. An unknown code throws IllegalArgumentException.
         */
        static StreamType of(String code) {
            return valueOf(code.toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * Never null.
     */
    public StreamType stream;
    public String artist;
    public String album;
    public String year;
    /**
     * Feed episode data: itunes:author or author, the channel title, the pubDate text as given.
     */
    public String author;
    public String source;
    public String pubDate;
    /**
     * In seconds, 0 when unknown.
     */
    public int duration;

    public AudioItem(String uri, String title, String description, StreamType stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /**
     * A placeholder that is the same as no real item: isSameAs is never true for an empty uri.
     */
    public static AudioItem empty() {
        return new AudioItem("", null, null, StreamType.URL);
    }

    /**
     * Items are the same when they have the same non-empty uri. other may be null.
     */
    public boolean isSameAs(AudioItem other) {
        // For example, two items with uri "" are not the same, and an item with a null uri is
        // never the same as any other.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * As isSameAs, with a itself allowed to be null.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Both isSameItem(null, x) and isSameItem(x, null) are false.
        return a != null && a.isSameAs(b);
    }

    /**
     * A bundled file under assets/<playlist folder>/.
     */
    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /**
     * Bundled with the app, so it plays without a network.
     */
    public boolean isOffline() {
        // Only assets count, so a local file or a cached download is not offline by this test.
        return isAsset();
    }

    /**
     * A file on the device, given by path or file: uri.
     */
    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /**
     * Remote tracks and live streams are played as streams.
     */
    public boolean isStreaming() {
        return stream == StreamType.URL || stream == StreamType.LIVE;
    }

    /**
     * True for ASSET and RSS.
     */
    public boolean isStreamDisabled() {
        return !isStreaming();
    }

    /**
     * Only remote files can go into the audio cache; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        // For example, a URL item with uri "file:/sdcard/a.mp3" is not downloadable, and LIVE,
        // ASSET and RSS items never are.
        return stream == StreamType.URL && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is the read order in createFromParcel, so a field added here must be
        // read there at the same position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name, so reordering the StreamType constants does not change how a parcel is
        // read.
        out.writeString(stream.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(source);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the first three strings are
            // read as uri, title and description, in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.source = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
