/*
 * Holds an ordered track list with a current index and repeat and shuffle modes, and moves through
 * it in item order or in a random play order. advance and playPrevious turn the current index into
 * a play-order position with positionOf, step it, then wrap or clamp it by repeatMode, and turn it
 * back into an index with indexAt. PlaylistBuilder assembles lists from resource arrays or a saved
 * file, parses RSS feeds into episode items, and can be cancelled from another thread.
 * PlaylistLoader writes a list as JSON and reads it back through a builder, guarding its state
 * with compare-and-set.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index (-1 for none) and the repeat and shuffle modes.
 * One instance is shared by reference between the screens, Audio281642_PlaylistManager and
 * AudioService, so the UI's changes to the index and modes are seen by the service. Built by
 * PlaylistBuilder, saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is the user asking for the next track, AUTOMATIC the end of a track.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * AUTOMATIC: feed entries are expanded in the background by the playlist manager.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * Static and created lazily by ensureInitialized, so all playlists share one generator.
     */
    private static Random random;
    /**
     * Kept by PlaylistBuilder(Context) for the builders made with (id, name) on the playlist
     * manager's worker thread, which have no context of their own to open feed assets with. Every
     * EXPAND is sent right after Audio281642 builds its placeholder with PlaylistBuilder(this).
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String title;
    public String description;
    /**
     * Carried over unchanged when the manager expands a playlist; the app sets neither.
     */
    public String kind;
    public String extra;
    /**
     * The activity that built the list. classNameFragment (never null) is its simple name up to
     * the first '_', or the id up to the first '/' or '_' when no activity is known: a playlist
     * of Podcast30936 thus also belongs to Podcast30936_Episode.
     */
    public String className;
    public String classNameFragment;
    /**
     * The id up to its first '/': the assets folder of the list's asset tracks and feeds. Null
     * when the id has none.
     */
    public String folder;
    /**
     * Public and set whole by build(); changing it adjusts neither currentIndex nor shuffleOrder,
     * except that positionOf remakes an order of the wrong size.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order for SHUFFLE; made by shuffle(), and again when it no longer
     * fits the items.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The service's playback state of this list, saved by name by Audio281642, so never null.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Changed only through setCurrentIndex, advance and playPrevious, which leave it at -1 or at
     * an index that is valid when it is set.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the shared random source for shuffle().
     */
    public static synchronized void ensureInitialized() {
        // synchronized together with this null check means the generator is created once, even
        // when several threads shuffle at the same time.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when an entry of the types array is a feed ("rss"), which only the playlist manager
     * can expand. The files array is not needed to tell.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Returns at the first feed type found; a types array with no "rss" entry, or an empty
        // one, gives false.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.StreamType.of(type) == AudioItem.StreamType.RSS) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for -1 or any other invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * A feed entry that was never expanded cannot be played.
     */
    public boolean canPlayIndex(int index) {
        AudioItem item = getItem(index);
        return item != null && item.stream != AudioItem.StreamType.RSS;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        // For a 5-item list, 4 is kept while 5 or -2 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * This very item object, -1 if absent.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so when uris repeat, the later copies are never found.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, possibly another version of it: same id. other may be null.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists without an id are never the same here, even one object compared with itself;
        // equals covers that case with its identity check first.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Equal lists have the same id, the same items in the same order and the same current index,
     * so nothing needs carrying over from one to the other.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // The cheap checks come first, so items are compared only for lists with the same id,
        // index and length.
        if (!isSameAs(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, which agrees with equals: equal lists either share a non-null id
        // or are the same object.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Puts all item indexes into a new random play order.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Drawing from the shared generator means successive shuffles continue one random
        // sequence.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC with ONE_TRACK stays on the track. Past
     * the last track ALL_TRACKS wraps to the first; otherwise AUTOMATIC ends the list (-1) and
     * MANUAL keeps the last track, since Audio281642's Play button plays the current index.
     * With no current track the first one is chosen.
     */
    public void advance(AdvanceReason reason) {
        // With ONE_TRACK and a current track, an automatic advance leaves the index as it is, so
        // the track plays again; with no current track it goes on and picks the first.
        if (items.isEmpty() || (reason == AdvanceReason.AUTOMATIC
                && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With no current track the position is -1 + 1 = 0, the first in play order. With 3
        // sequential items and currentIndex 1, the position becomes 2 and so does the index.
        int position = positionOf(currentIndex) + 1;
        // Reaching items.size() means the current track was last in play order: for 3 items,
        // stepping from position 2 gives 3.
        if (position == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (reason == AdvanceReason.AUTOMATIC) {
                    currentIndex = -1;
                }
                return;
            }
            position = 0;
        }
        // In SHUFFLE the position is mapped back through shuffleOrder: with order [2, 0, 1] and
        // current index 0 at position 1, the next index is 1.
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
     * last; otherwise the first track stays.
     */
    public void playPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -2, which the check below turns into the last
        // track or the first.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With 4 items and ALL_TRACKS, stepping back from position 0 gives position 3;
            // otherwise position 0 keeps or selects the first track in play order.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * The play-order position of an item index, -1 for none.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // In sequential order an item's position is its index.
            return isValidIndex(index) ? index : -1;
        }
        // A missing order, or one sized for an older item list, is remade so that every valid
        // index has a position; a fresh shuffle can put the current track anywhere.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        // indexOf gives -1 for an index that is not in the order, such as -1 itself.
        return shuffleOrder.indexOf(index);
    }

    /**
     * Only after positionOf, which makes sure a shuffle order fits.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a Playlist from the track arrays. Feed ("rss") entries are kept as they are by
     * addTracks and expanded into their episodes by withEntries. cancel() may be called from
     * another thread while withEntries runs.
     */
    public static class PlaylistBuilder {
        /**
         * Used for both the connect timeout and the read timeout of a feed fetch, 15 seconds each.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String title;
        public String description;
        public String kind;
        public String extra;
        /**
         * Becomes the playlist's className.
         */
        public String activityName;
        public ExpandMode expandMode;
        /**
         * Copied onto the built playlist; no shuffle order exists until positionOf first needs
         * one.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        private final Context context;
        /**
         * volatile, so a cancel() from another thread is seen by the loops in withEntries and
         * parseFeed at their next check.
         */
        private volatile boolean cancelled;
        /**
         * Written by the thread that runs withEntries and read through isExpanding and isLoading
         * from other threads, hence volatile.
         */
        private volatile boolean expanding;
        private volatile boolean loading;
        /**
         * A feed could not be read or parsed: build() then gives null, which the manager reports
         * as ERROR_EXPANDING.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this.context = context;
            // Stores the application context in the static field so that builders made later with
            // (id, name) can open assets; the last builder made with a context sets it.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            // Takes whatever application context the last PlaylistBuilder(Context) stored; it is
            // used only to open asset feeds.
            this.context = appContext;
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four arrays, feeds included as unexpanded items.
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                                         int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The four arrays are read at the same index, so each must have at least as many
            // entries as files; extra entries in the other arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.of(types[i])));
            }
            return this;
        }

        /**
         * Like addTracks, but each feed entry is replaced by one "url" item per feed item with an
         * enclosure. Stops early on cancel or on the first feed that fails.
         */
        public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions,
                                           String[] types) {
            // Set for the whole loop and cleared in finally, so isExpanding turns false even when
            // a feed throws.
            expanding = true;
            try {
                // cancelled is checked before each entry: entries after a cancel are not added,
                // while those already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.StreamType type = AudioItem.StreamType.of(types[i]);
                    if (type == AudioItem.StreamType.RSS) {
                        // The feed is read in place of its entry, so its episodes keep the feed's
                        // position among the other tracks.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The loop ends at the first failing feed; entries before it stay in items, but
                // build() returns null because failed is set.
                e.printStackTrace();
                failed = true;
            } finally {
                expanding = false;
            }
            return this;
        }

        /**
         * An http(s) entry is fetched, any other is an asset path relative to the folder.
         */
        private void readFeed(String entry) throws IOException, XmlPullParserException {
            loading = true;
            try {
                InputStream in;
                // Only the scheme prefix decides; "https:" is tested on its own because "http:" is
                // not a prefix of it.
                if (entry.startsWith("http:") || entry.startsWith("https:")) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(entry).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    in = connection.getInputStream();
                } else {
                    // The folder comes from this builder's id: with id "podcast/list" the asset
                    // read is "podcast/" + entry, and an id without a '/' opens the entry from the
                    // assets root.
                    String folder = folderOf(id);
                    in = context.getAssets().open(folder != null ? folder + "/" + entry : entry);
                }
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    // Closed in finally, so the asset or connection stream is released even when
                    // parsing throws.
                    in.close();
                }
            } finally {
                // Cleared in finally, so isLoading turns false after a failed fetch too.
                loading = false;
            }
        }

        /**
         * RSS 2.0 without namespace processing, so iTunes tags keep their "itunes:" prefix. The
         * channel title is the <title> at depth 3 (rss, channel, title) and becomes every
         * episode's source. A cancelled parse adds nothing.
         */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Episodes are gathered in a local list and added only at the end, so a feed that
            // throws midway adds none of its items.
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            AudioItem episode = null;
            // A cancel ends the loop at the next event and leaves the feed partly read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                String tag = parser.getName();
                // Tested before the START_TAG filter, because this is the only end tag acted on.
                if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // Items without an enclosure have nothing to play.
                    if (episode.uri != null) {
                        episodes.add(episode);
                    }
                    episode = null;
                } else if (event != XmlPullParser.START_TAG) {
                    // Text, other end tags and the document start are skipped.
                    continue;
                } else if ("item".equals(tag)) {
                    // Each item start tag begins a new episode with a null uri, and the tags up to
                    // its end tag fill this object.
                    episode = new AudioItem(null, null, null, AudioItem.StreamType.URL);
                } else if (episode == null) {
                    // Outside an item only the channel's own title counts; depth 3 excludes, for
                    // example, an image title at rss, channel, image, title, which is depth 4.
                    if ("title".equals(tag) && parser.getDepth() == 3) {
                        channelTitle = parser.nextText();
                    }
                } else if ("enclosure".equals(tag)) {
                    // With namespaces off, the null namespace matches the plain "url" attribute; a
                    // missing attribute leaves uri null, and the item is then dropped.
                    episode.uri = parser.getAttributeValue(null, "url");
                } else if ("title".equals(tag)) {
                    episode.title = parser.nextText();
                } else if ("description".equals(tag)) {
                    episode.description = parser.nextText();
                } else if ("pubDate".equals(tag)) {
                    episode.pubDate = parser.nextText();
                } else if ("itunes:author".equals(tag) || ("author".equals(tag) && episode.author == null)) {
                    episode.author = parser.nextText();
                } else if ("itunes:duration".equals(tag)) {
                    episode.duration = parseDuration(parser.nextText());
                }
            }
            for (AudioItem item : episodes) {
                // Set after the loop because the channel title may come after the items; a feed
                // without one leaves source null.
                item.source = channelTitle;
            }
            if (!cancelled) {
                items.addAll(episodes);
            }
        }

        /**
         * "75", "1:15" and "0:01:15" are all 75 seconds. Anything else is 0, i.e. unknown.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "1:15" gives 1 * 60 + 15 = 75, and
                // "0:01:15" gives (0 * 60 + 1) * 60 + 15 = 75.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Returns 0 rather than the partial sum, so "1:xx" gives 0, not 60, and so does an
                // empty string.
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            // Only sets a flag: a fetch already blocked in connect or read goes on until its
            // timeout or until data arrives, and the loops stop at their next check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        /**
         * True while a feed is fetched and read.
         */
        public boolean isLoading() {
            return loading;
        }

        /**
         * Null when a feed failed in withEntries.
         */
        public Playlist build() {
            // Checked first, so no partial list is built from a failed expansion.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.kind = kind;
            playlist.extra = extra;
            playlist.className = activityName;
            // The simple name is what follows the last '.', so "a.b.Podcast30936_Episode" gives
            // "Podcast30936_Episode"; with no activity, String.valueOf turns a null id into
            // "null".
            String owner = activityName != null ? activityName.substring(activityName.lastIndexOf('.') + 1)
                    : String.valueOf(id);
            // Keeps the part before the first '_' or '/': "Podcast30936_Episode" and the id
            // "Podcast30936/list" both give "Podcast30936".
            playlist.classNameFragment = owner.split("[_/]", 2)[0];
            playlist.folder = folderOf(id);
            // The list is copied, so later changes to the builder's list do not reach the built
            // playlist, though both lists hold the same AudioItem objects.
            playlist.items = new ArrayList<>(items);
            // currentIndex is not set here, so a built list starts at -1.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private static String folderOf(String id) {
            int slash = id != null ? id.indexOf('/') : -1;
            // slash > 0 also rules out a leading '/': "/a" has no folder, while "a/b/c" gives "a".
            return slash > 0 ? id.substring(0, slash) : null;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files, with the
     * time it was saved. load runs on a worker thread while the main thread may set state to
     * CANCELLED; the worker only moves state on by compare-and-set, so a cancel is never undone.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, PARSING, LOADED, FAILED, CANCELLED }

        /**
         * Works on the volatile state field, so each step is a single compare-and-set without
         * locking.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Epoch milliseconds at which the loaded file was saved.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a saved
         * playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Only an IDLE loader starts, so a second load, or a load after a cancel, does
            // nothing.
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING)) {
                return;
            }
            String text = read(context.openFileInput(filename));
            // Fails if a cancel came during the read; the text is then dropped without parsing.
            if (!STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.PARSING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // kind, extra and the modes are not in the file, so a loaded list gets the builder
                // defaults: null, SEQUENTIAL and OFF.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.activityName = json.optString("className", null);
                // A missing items array, item uri or stream, or a missing savedAt, throws
                // JSONException and ends in FAILED; an unknown stream name makes valueOf throw
                // IllegalArgumentException, which is caught the same way.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title", null),
                            itemJson.optString("description", null), AudioItem.StreamType.valueOf(itemJson.getString("stream")));
                    item.author = itemJson.optString("author", null);
                    item.source = itemJson.optString("source", null);
                    item.pubDate = itemJson.optString("pubDate", null);
                    // optInt gives 0 when duration is absent, the same "unknown" value that
                    // parseDuration uses.
                    item.duration = itemJson.optInt("duration");
                    builder.items.add(item);
                }
                loadedAt = json.getLong("savedAt");
                // build() does not return null here, since failed is set only by withEntries.
                playlist = builder.build();
                // If a cancel came during parsing, this compare fails and the state stays
                // CANCELLED, although playlist is already set.
                STATE.compareAndSet(this, LoaderState.PARSING, LoaderState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                STATE.compareAndSet(this, LoaderState.PARSING, LoaderState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray array = new JSONArray();
                // JSONObject.put with a null value removes the key, so null fields are left out,
                // and optString's null default brings them back as null.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("stream", item.stream.name())
                            .put("author", item.author).put("source", item.source)
                            .put("pubDate", item.pubDate).put("duration", item.duration));
                }
                // savedAt records the time of this save, and load reads it back into loadedAt.
                text = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("className", playlist.className)
                        .put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Encoded as UTF-8, matching the decoding in read.
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /**
         * The playlist read by load (null unless it got that far). The JSON form needs no
         * context to become a Playlist.
         */
        public Playlist toPlaylist(Context context) {
            // The context is not used; the result is whatever load built, or the playlist passed
            // to the constructor.
            return playlist;
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KiB chunks until -1 and decodes once at the end, so a multi-byte
                // character split across two chunks still decodes correctly.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
