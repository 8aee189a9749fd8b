/*
 * Tests the audio list screen's caching against a local HTTP server that serves every track as
 * 4096 bytes in two halves, holding any path that starts with /slow after the first half until the
 * go latch is released. setUp starts the screen through Host, then installs a three-track playlist
 * of server URLs by broadcasting the expanded-playlist event. Each test drives the screen's
 * context-menu handler with a group id and a track position, then calls Host.run so the started
 * services receive their intents. Results are read from the cache service's state, progress and
 * availability, and from the files it maps each URL to.
 */
package com.prirovio.kajianBuyaYahya;

import static com.prirovio.kajianBuyaYahya.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio list screen's cache jobs: the sync with the files on disk when it binds the cache
 * service, and a track's cache menu. slow.wav stops halfway until the test lets it go on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server counts sent down once a slow response has sent its first half; go releases that
     * response. tearDown also releases go, so a held handler never waits out its ten seconds.
     */
    private final CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
    /**
     * Every data source the shadowed MediaPlayer was asked to prepare, in order, so the last entry
     * is what was played most recently.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Each name is both the last path segment of a track URL and its title; only index 2 matches
     * the /slow rule.
     */
    private final String[] names = {"a.wav", "b.wav", "slow.wav"};
    private HttpServer server;
    private String base;
    private ActivityController<Audio281642> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 5000 ms duration with no preparation delay, and is recorded on
        // the way.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Declares 4096 bytes but writes two 2048-byte halves, and the flush makes the first
            // half reach the client before any pause.
            ex.sendResponseHeaders(200, 4096);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[2048]);
            out.flush();
            try {
                if (ex.getRequestURI().getPath().startsWith("/slow")) {
                    sent.countDown();
                    // The wait is bounded, so if go is never released the handler still finishes
                    // the body after ten seconds.
                    go.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[2048]);
            } catch (Exception e) {
                // cancelled
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AudioService.setPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.prepare();
        controller = Robolectric.buildActivity(Audio281642.class).setup();
        // The manager expands the bundled list first, so it cannot replace the test's list later.
        Host.run();
        String[] files = {uri(0), uri(1), uri(2)};
        Audio281642_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio281642/playlist_0", "x")
                .withEntries(files, names, names, new String[]{"url", "url", "url"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio281642_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        Host.run();
        // Host.prepare already created this instance while registering binders, so it is the same
        // one the screen bound to.
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        go.countDown();
        // A delay of 0 stops the server at once, after go has freed any held slow response.
        server.stop(0);
    }

    private String uri(int track) {
        return base + names[track];
    }

    private File file(int track) {
        // The path the cache service assigns to a track's URL; the file need not exist.
        return new File(cache.getFilePath(uri(track)));
    }

    private void select(int group, int track) {
        // Stands in for a menu choice: the item id carries the track position and the group id
        // picks the action, as onContextItemSelected reads them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    /** The cache groups (above 10, but for play, pause and stop) of the track's context menu. */
    private List<Integer> groups(int track) {
        // Builds the menu as a long press would, keeping in menu order only group ids above 10
        // that are not 15, 16 or 17.
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        controller.get().onTrackContextMenu(menu, track);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 10 && !asList(15, 16, 17).contains(menu.getItem(i).getGroupId()))
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    @Test
    public void comingBackToTheScreenDropsTheCachedFlagOfAFileThatIsGone() {
        // Group 12 queues a download for each track, and Host.run performs both.
        select(12, 0);
        select(12, 1);
        Host.run();
        assertTrue(cache.isAvailable(uri(0)) && cache.isAvailable(uri(1)));
        assertTrue(file(1).delete());
        // Stopping and starting the screen runs the sync with disk: only the track whose file was
        // deleted loses its cached flag.
        controller.stop().start();
        Host.run();
        assertTrue(cache.isAvailable(uri(0)));
        assertFalse(cache.isAvailable(uri(1)));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCacheOnceDownloaded() {
        // Group 11 queues the download; Host.run performs it, and idling the main looper lets the
        // player prepare and start.
        select(11, 1);
        Host.run();
        ShadowLooper.idleMainLooper();
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(1, player.currentTrackIndex);
        assertTrue(cache.isAvailable(uri(1)));
        // The last prepared source is the cached file's path rather than the remote URL.
        assertEquals(DataSource.toDataSource(file(1).getPath()), sources.get(sources.size() - 1));
    }

    @Test
    public void menuDownloadsRestartsDeletesAndCancels() throws Exception {
        // Before any download a track offers groups 11, 12 and 18; once 12 is chosen, 13 appears
        // while the download is still only queued.
        assertEquals(asList(11, 12, 18), groups(0));
        select(12, 0);
        assertEquals(asList(11, 12, 13, 18), groups(0));
        Host.run();
        assertEquals(DOWNLOADED, cache.getState(uri(0)));
        // After the download runs, only 18 and 19 remain.
        assertEquals(asList(18, 19), groups(0));

        // Progress is set by hand, so choosing 18 can be seen to reset it to 0.
        cache.setProgress(uri(0), 1234);
        select(18, 0);
        assertEquals(0, cache.getProgress(uri(0)));

        File file = file(0);
        // Group 19 removes the cached file and sets the track back to READY.
        select(19, 0);
        Host.run();
        assertFalse(file.exists() || cache.isAvailable(uri(0)));
        assertEquals(READY, cache.getState(uri(0)));

        // Cancel while the downloader runs slow.wav on a thread of the test's own.
        select(12, 2);
        // Group 12 only records the downloader's start; the intent is taken here rather than
        // through Host.run, so the download can run on the worker thread.
        final Intent job = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until the server has sent the first half of slow.wav, so the download is known to
        // be mid-transfer when cancelled.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        select(13, 2);
        // Android hands a command to onStartCommand, which Host skips for an IntentService.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Freeing the held response lets the worker's read end, so join can return.
        go.countDown();
        worker.join(10000);
        // Delivers anything the cancelled download started before the state is checked.
        Host.run();
        assertEquals(CANCELLED, cache.getState(uri(2)));
        assertFalse(file(2).exists() || cache.isAvailable(uri(2)));
    }
}
