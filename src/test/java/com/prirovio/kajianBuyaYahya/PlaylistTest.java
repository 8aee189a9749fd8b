/*
 * Tests Playlist: building from resource-style arrays, expanding rss entries into one url item per
 * feed enclosure, saving and loading through Audio281642_PlaylistManager, cancelling, the advance
 * and previous rules for each repeat and shuffle mode, and AudioItem parceling. Feeds come from a
 * local HttpServer on a free port, stopped after every test. Manager tests call onHandleIntent
 * directly with the manager's action and extra constants, then read getStatus and the static
 * current playlist, which each test sets itself.
 */
package com.prirovio.kajianBuyaYahya;

import static com.prirovio.kajianBuyaYahya.Audio281642_PlaylistManager.*;
import static com.prirovio.kajianBuyaYahya.Playlist.AdvanceReason.AUTOMATIC;
import static com.prirovio.kajianBuyaYahya.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name under the app's files directory; getFileStreamPath finds the same file for editing.
     */
    private static final String FILE = "Audio281642_playlist.json";
    /**
     * Four items: the second has no enclosure and yields nothing. Durations come in three forms:
     * 01:02:03 is 3600 + 120 + 3 = 3723 s, 4:05 is 245 s, and 75 stays 75. Item one has both
     * itunes:author and author; Chan is the channel title, not the image's Logo.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
            + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Chan</title>"
            + "<image><title>Logo</title></image>"
            + "<item><title>One</title><description><![CDATA[<b>D1</b>]]></description>"
            + "<pubDate>Mon, 02 Jan 2017</pubDate><itunes:author>Host</itunes:author><author>Other</author>"
            + "<itunes:duration>01:02:03</itunes:duration><enclosure url=\"http://h/1.mp3\"/></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>Two</title><author>Other</author><itunes:duration>4:05</itunes:duration>"
            + "<enclosure url=\"http://h/2.mp3\"/></item>"
            + "<item><title>Three</title><itunes:duration>75</itunes:duration>"
            + "<enclosure url=\"http://h/3.mp3\"/></item></channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when the test served no feed.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves FEED; onRequest runs before the answer is sent. */
    private String serveFeed(final Runnable onRequest) throws Exception {
        // Port 0 picks a free port; the returned address uses the one chosen, and every path gets
        // the same feed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // onRequest runs on the server thread while the builder waits for the feed, which
                // lets the cancel test cancel mid-expansion at a known point.
                if (onRequest != null) {
                    onRequest.run();
                }
                byte[] body = FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private static Playlist threeTracks() {
        String[] files = {"a", "b", "c"};
        return new Playlist.PlaylistBuilder("T/list", "list")
                .withEntries(files, files, files, new String[]{"asset", "asset", "asset"}).build();
    }

    /**
     * The service is only created; tests call onHandleIntent on it directly, so each intent is
     * handled before the next line.
     */
    private Audio281642_PlaylistManager manager() {
        return Robolectric.buildService(Audio281642_PlaylistManager.class).create().get();
    }

    @Test
    public void feedBecomesOneUrlItemPerEnclosure() throws Exception {
        String url = serveFeed(null);
        Playlist playlist = new Playlist.PlaylistBuilder("Audio281642/x", "x").withEntries(
                new String[]{"clip1.wav", url}, new String[]{"Clip", "Feed"}, new String[]{"d", "d"},
                new String[]{"asset", "rss"}).build();

        // The rss entry is replaced in place by its three enclosures, after the asset entry that
        // preceded it.
        assertEquals(Arrays.asList("clip1.wav", "http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3"), uris(playlist));
        AudioItem one = playlist.getItem(1);
        assertEquals(AudioItem.StreamType.URL, one.stream);
        assertEquals("One", one.title);
        assertEquals("<b>D1</b>", one.description);
        assertEquals("Mon, 02 Jan 2017", one.pubDate);
        assertEquals("Host", one.author);
        assertEquals("Chan", one.source);
        assertEquals(3723, one.duration);
        assertEquals("Other", playlist.getItem(2).author);
        assertEquals(245, playlist.getItem(2).duration);
        assertEquals(75, playlist.getItem(3).duration);
        // Feed items are url items and downloadable; the asset entry is not.
        assertTrue(playlist.getItem(3).isDownloadable());
        assertFalse(playlist.getItem(0).isDownloadable());
    }

    @Test
    public void expandThenSaveThenLoadThroughTheManager() throws Exception {
        // As in a new process, the player holds no list yet.
        AudioService.setPlaylist(null);
        Audio281642_PlaylistManager manager = manager();
        // As Audio281642.expandPlaylist: a placeholder with the id, then EXPAND with the arrays.
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(context);
        placeholder.id = "Audio281642/playlist_0";
        setCurrentPlaylist(placeholder.build());
        Intent expand = new Intent(ACTION_EXPAND);
        expand.putExtra(EXTRA_FILES_RES_ID, R.array.Audio281642_track_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio281642_track_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio281642_track_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio281642_track_types);
        expand.putExtra(EXTRA_FILENAME, FILE);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        // With SAVE_AFTER_EXPANDING set the manager expands, then saves, so the status ends as
        // SAVED.
        manager.onHandleIntent(expand);

        assertEquals(PlaylistStatus.SAVED, getStatus(manager));
        Playlist expanded = getCurrentPlaylist();
        String[] types = context.getResources().getStringArray(R.array.Audio281642_track_types);
        InputStream feed = context.getAssets().open("Audio281642/feed.xml");
        String feedText = new Scanner(feed, "UTF-8").useDelimiter("\\A").next();
        feed.close();
        // Splitting with limit -1 keeps a trailing empty part, so n occurrences always give n + 1
        // parts; two enclosures give 3 parts, hence 2.
        int enclosures = feedText.split("<enclosure", -1).length - 1;
        // The count treats the bundled type array as holding one rss entry, replaced by one item
        // per enclosure.
        assertEquals(types.length - 1 + enclosures, expanded.size());
        for (AudioItem item : expanded.items) {
            assertFalse(item.stream == AudioItem.StreamType.RSS);
        }
        // The player is handed the expanded list, not the placeholder.
        assertSame(expanded, Robolectric.buildService(AudioService.class).get().getPlaylist());

        setCurrentPlaylist(null);
        // Load starts from no current playlist, so the FRESH result and the list come only from
        // the file.
        manager.onHandleIntent(createLoadIntent(context, FILE));

        assertEquals(PlaylistStatus.FRESH, getStatus(manager));
        Playlist loaded = getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(uris(expanded), uris(loaded));
        // The folder is the part of the id before the slash.
        assertEquals("Audio281642", loaded.folder);
        AudioItem last = loaded.getItem(loaded.size() - 1);
        assertEquals(expanded.getItem(expanded.size() - 1).source, last.source);
        assertEquals(expanded.getItem(expanded.size() - 1).duration, last.duration);
        // A loaded list starts Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
    }

    @Test
    public void staleOrMissingSavedPlaylistIsNotLoaded() throws Exception {
        Audio281642_PlaylistManager manager = manager();
        setCurrentPlaylist(threeTracks());
        Intent save = new Intent(ACTION_SAVE);
        save.putExtra(EXTRA_FILENAME, FILE);
        // Saves threeTracks to FILE; the test then rewrites that file's savedAt field.
        manager.onHandleIntent(save);
        // Saved 25 h ago; a LOAD without a max age allows 24 h.
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, one hour past the 24 h a LOAD allows without a max
        // age.
        json.put("savedAt", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        setCurrentPlaylist(null);
        Intent load = new Intent(ACTION_LOAD);
        load.putExtra(EXTRA_FILENAME, FILE);

        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, getStatus(manager));
        assertNull(getCurrentPlaylist());

        assertTrue(file.delete());
        // The same intent after deleting the file reports NOT_FOUND instead.
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(manager));
    }

    @Test
    public void cancelStopsExpansionAndLoading() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio281642/x", "x");
        String url = serveFeed(new Runnable() {
            @Override
            public void run() {
                builder.cancel();
            }
        });
        String[] names = {url, "clip1.wav"};
        // Cancelled while the feed is fetched, build yields no items, not even the asset entry
        // listed after the feed.
        Playlist playlist = builder.withEntries(names, names, names, new String[]{"rss", "asset"}).build();
        assertTrue(builder.isCancelled());
        assertFalse(builder.isExpanding());
        assertEquals(0, playlist.size());

        // A cancel that arrives before the worker starts is not undone by load.
        new Playlist.PlaylistLoader(threeTracks()).save(context, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set by hand, as a cancel arriving before load starts would leave it.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, FILE);
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // Repeat off on the last track: MANUAL stays on 2, AUTOMATIC ends the list at -1.
        playlist.advance(MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Repeat one replays only on AUTOMATIC; MANUAL still moves 1 to 2.
        playlist.advance(AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps both ways: 2 goes to 0 and previous from 0 goes back to 2.
        playlist.advance(AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.playPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.playPrevious();
        // With repeat off, previous on the first track stays there.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysInShuffleOrder() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Order [2, 0, 1]: track 2 sits at position 0, so next plays 0, then 1, and previous goes
        // back to 0.
        playlist.setCurrentIndex(2);
        playlist.advance(AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.playPrevious();
        assertEquals(0, playlist.getCurrentIndex());

        // An order that no longer fits the items is made again, as a permutation of them.
        playlist.shuffleOrder = new ArrayList<>(Collections.singletonList(0));
        playlist.advance(MANUAL);
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/1.mp3", "One", "D", AudioItem.StreamType.LIVE);
        item.author = "Host";
        item.duration = 75;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.stream.isLive());
        assertEquals("Host", copy.author);
        assertEquals(75, copy.duration);
        assertFalse(AudioItem.isSameItem(null, item));
        // Two empty items never count as the same item, and null is never the same as an item.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
