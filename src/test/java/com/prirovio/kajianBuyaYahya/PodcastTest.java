/*
 * Tests the podcast list screen Podcast30936, the episode screen Podcast30936_Episode, its options
 * and context menus, the player-mode preference, and the date and format helpers. setUp mounts
 * external storage, installs a media info provider that records every source and reports 5000 ms,
 * and starts a local HTTP server that answers any path with 4096 zero bytes as audio/x-wav. It
 * then clears the player's, cache's and manager's static state before Host.prepare. Episode lists
 * are handed over through Podcast30936_PlaylistManager.setCurrentPlaylist, and the player mode is
 * written to default preferences before the episode screen opens.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast: its episode list from the bundled feed, and the episode screen against a local
 * HTTP server that serves every path as a small audio file.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Prefix of the downloader's intent extras, such as FROM_URI.
     */
    private static final String X = "com.prirovio.kajianBuyaYahya.extra.";
    private static final String DATE = "Mon, 02 Jan 2017 09:30:00 +0000";
    /**
     * The epoch time of DATE; feedDatesInTheirRfc822Forms asserts DateParser maps DATE to it.
     */
    private static final long DATE_MS = 1483349400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Every data source the media player was given, in order. */
    private final List<DataSource> sources = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; one test switches it to removed to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called for each source the player is given, so sources records them in order; the 5000
        // ms length is why a played episode shows "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Every answer is 4096 bytes, the length the tests expect of a downloaded file.
                ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
                ex.sendResponseHeaders(200, 4096);
                ex.getResponseBody().write(new byte[4096]);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Static state survives between tests in the same process, so the player's list, the cache
        // registry and the manager's list are reset here.
        AudioService.setPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast30936_PlaylistManager.setCurrentPlaylist(null);
        Host.prepare();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Three url episodes e0..e2 on the local server, as Podcast30936 would hand them over. */
    private Playlist episodes() {
        String[] files = {base + "e0.wav", base + "e1.wav", base + "e2.wav"};
        String[] titles = {"E0", "E1", "E2"};
        String[] types = {"url", "url", "url"};
        // Built like the list screen builds it: the Podcast30936 id and the screen's class name,
        // and published as the manager's current list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast30936/playlist_0";
        builder.activityName = Podcast30936.class.getName();
        Playlist playlist = builder.withEntries(files, titles, titles, types).build();
        Podcast30936_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    private Podcast30936_Episode open(int track, String mode) {
        // commit writes synchronously, so the screen reads the new mode when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_mode", mode).commit();
        Intent intent = new Intent(app, Podcast30936_Episode.class).putExtra("TRACK_INDEX", track);
        Podcast30936_Episode activity = Robolectric.buildActivity(Podcast30936_Episode.class, intent).setup().get();
        Host.run();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void play(Activity activity) {
        activity.findViewById(R.id.play).performClick();
        Host.run();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.run();
    }

    /** Whether the episode screen currently shows the options menu item kept in that field. */
    private static boolean shown(Podcast30936_Episode activity, String field) {
        // Reads the screen's private MenuItem field; it must be set, which happens once the
        // options menu is created.
        return ReflectionHelpers.<MenuItem>getField(activity, field).isVisible();
    }

    private DataSource last() {
        // Throws if the player has been given no source yet.
        return sources.get(sources.size() - 1);
    }

    private String state(CacheItem.CacheState state) {
        return state.getString(app);
    }

    private File cached(String uri) {
        // The cache's path for that address; whether the file exists tells whether the episode was
        // downloaded.
        return new File(Host.service(AudioCacheService.class).getFilePath(uri));
    }

    @Test
    public void listShowsTheBundledFeedAndATapOpensThatEpisode() {
        Podcast30936 list = Robolectric.buildActivity(Podcast30936.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The bundled feed has three episodes; row 1 is the second.
        assertEquals(3, recycler.getAdapter().getItemCount());
        View row = recycler.getChildAt(1);
        assertEquals("Episode 2: Going On", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Jan 9, 2017", ((TextView) row.findViewById(R.id.date_text)).getText().toString());
        row.performClick();

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast30936_Episode.class.getName(), next.getComponent().getClassName());
        Podcast30936_Episode episode = Robolectric.buildActivity(Podcast30936_Episode.class, next).setup().get();
        Host.run();
        assertEquals("Episode 2: Going On", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("The second episode of the sample podcast.", text(episode, R.id.description_text));
        // The date is expected as a relative span from now, computed with the same call and
        // arguments the test names.
        assertEquals(DateUtils.getRelativeTimeSpanString(1483954200000L, System.currentTimeMillis(), 60000L, 327680).toString(),
                text(episode, R.id.date_text));
        // "0:03" comes from the episode's own data: the player would report 5000 ms, shown as
        // "0:05".
        assertEquals("0:03", text(episode, R.id.time_total));
    }

    @Test
    public void streamModePlaysFromTheNetwork() {
        Playlist playlist = episodes();
        Podcast30936_Episode activity = open(1, "STREAM");
        play(activity);
        ShadowLooper.idleMainLooper();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        // Stream mode hands the player the network address and leaves nothing in the cache.
        assertEquals(DataSource.toDataSource(base + "e1.wav"), last());
        assertEquals(2, service.getPlayerType());
        assertSame(playlist, service.getPlaylist());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(cached(base + "e1.wav").exists());
    }

    @Test
    public void downloadModeDownloadsThenPlaysFromTheCache() {
        episodes();
        Podcast30936_Episode activity = open(0, "DOWNLOAD");
        play(activity);
        ShadowLooper.idleMainLooper();
        File file = cached(base + "e0.wav");
        assertEquals(4096, file.length());
        assertEquals(state(CacheItem.CacheState.DOWNLOADED), text(activity, R.id.status_text));
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // Download mode hands the player the cached file's path after the 4096-byte download, not
        // the address.
        assertEquals(DataSource.toDataSource(file.getPath()), last());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(activity, R.id.time_total));

        // Once only: a later download of another episode leaves the playing one alone.
        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        // The menu download of track 1 completes, yet the service stays on track 0:
        // play-after-download applies to the first download only.
        menu(activity, R.id.download);
        assertTrue(cached(base + "e1.wav").exists());
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void localFilesPlayDirectlyAndARefusedDownloadSaysWhy() throws Exception {
        Playlist playlist = episodes();
        File local = new File(app.getFilesDir(), "local.wav");
        assertTrue(local.createNewFile());
        // A fourth item at index 3 pointing at a local file, with no description.
        playlist.items.add(new AudioItem(local.getPath(), "Local", null, AudioItem.StreamType.URL));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Podcast30936_Episode activity = open(2, "DOWNLOAD");
        play(activity);
        // Track 2 in download mode needs external storage, now removed, so play only shows the
        // toast and nothing starts.
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.service(AudioService.class).isPlaying());

        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 3));
        // The local file plays directly in download mode with storage removed; its null
        // description shows no_description.
        play(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals(DataSource.toDataSource(local.getPath()), last());
        assertEquals(app.getString(R.string.no_description), text(activity, R.id.description_text));
    }

    @Test
    public void optionsMenuDownloadsCancelsAndDeletes() {
        episodes();
        String uri = base + "e0.wav";
        Podcast30936_Episode activity = open(0, "STREAM");
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity, "downloadItem"));
        assertFalse(shown(activity, "cancelDownloadItem") || shown(activity, "deleteItem"));

        // Queued, not yet running: cancel is offered and asks the downloader to stop.
        shadowOf(activity).clickMenuItem(R.id.download);
        ShadowLooper.idleMainLooper();
        assertEquals(state(CacheItem.CacheState.QUEUED), text(activity, R.id.status_text));
        assertTrue(shown(activity, "cancelDownloadItem"));
        assertFalse(shown(activity, "downloadItem"));
        shadowOf(activity).clickMenuItem(R.id.cancel_download);
        // Started services come out in order: first the download, then the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.COMMANDACTION_CANCEL, cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(X + "FROM_URI"));

        // The cancel reaches the downloader only once it runs that download (see AudioCacheTest),
        // so the download is let through here and the cancel dropped.
        Host.deliver(download);
        // Only the download is delivered, so it finishes and the menu moves on to delete.
        Host.run();
        assertTrue(cached(uri).exists());
        assertTrue(shown(activity, "deleteItem"));
        assertFalse(shown(activity, "downloadItem") || shown(activity, "cancelDownloadItem"));

        menu(activity, R.id.delete);
        ShadowLooper.idleMainLooper();
        // Deleting removes the file, shows status_deleted with a toast, and offers download again.
        assertFalse(cached(uri).exists());
        assertEquals(app.getString(R.string.status_deleted), text(activity, R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, "downloadItem"));
        assertFalse(shown(activity, "deleteItem"));
    }

    @Test
    public void downloadAndPlayStartsTheEpisodeOnceDownloaded() {
        episodes();
        Podcast30936_Episode activity = open(2, "STREAM");
        // The context item with id 11 queues track 2's download and plays it once the file is in
        // the cache.
        activity.onContextItemSelected(new RoboMenuItem(11));
        Host.run();
        ShadowLooper.idleMainLooper();
        AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(2, service.currentTrackIndex);
        assertTrue(cached(base + "e2.wav").exists());
    }

    @Test
    public void shareTextLeavesOutWhatTheEpisodeLacks() {
        AudioItem item = episodes().getItem(0);
        Podcast30936_Episode activity = open(0, "STREAM");
        String date = DateUtils.formatDateTime(app, DATE_MS, 524304), tail = " " + item.uri;
        item.author = "Ann";
        item.source = "Show";
        item.pubDate = DATE;
        // Full form: title, then author, source and date in parentheses, then the address.
        assertEquals("E0 (Ann, Show, " + date + ")" + tail, share(activity));
        item.author = null;
        assertEquals("E0 (Show, " + date + ")" + tail, share(activity));
        // An empty source is left out just like a null author.
        item.source = "";
        assertEquals("E0 (" + date + ")" + tail, share(activity));
        item.author = "Ann";
        item.pubDate = "soon";
        // A pubDate that does not parse is dropped, leaving only the author.
        assertEquals("E0 (Ann)" + tail, share(activity));
        item.author = null;
        item.pubDate = null;
        // With nothing to add the parentheses are left out.
        assertEquals("E0" + tail, share(activity));
    }

    private String share(Activity activity) {
        menu(activity, R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The listening_to string with an empty argument is the prefix; removing it leaves the
        // part the test compares.
        String prefix = app.getString(R.string.listening_to, "");
        assertTrue(text.startsWith(prefix));
        return text.substring(prefix.length());
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingEpisode() {
        episodes();
        Podcast30936_Episode activity = open(0, "STREAM");
        menu(activity, R.id.goto_current_track);
        // With nothing playing the item answers with no_current_track.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(activity);
        // Hidden while the screen shows the playing episode.
        assertFalse(shown(activity, "gotoTrackItem"));

        activity.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
        ShadowLooper.idleMainLooper();
        assertEquals("3 of 3", text(activity, R.id.track_text));
        assertTrue(shown(activity, "gotoTrackItem"));
        menu(activity, R.id.goto_current_track);
        // Choosing it goes back to episode 0, "1 of 3".
        assertEquals("E0", text(activity, R.id.title_text));
        assertEquals("1 of 3", text(activity, R.id.track_text));
    }

    @Test
    public void preferencesChooseThePlayerMode() {
        episodes();
        Podcast30936_Episode activity = open(0, "STREAM");
        menu(activity, R.id.preferences);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // With preferences cleared the mode falls back to STREAM.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(app));

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
        ListPreference mode = (ListPreference) screen.findPreference("player_mode");
        assertEquals(2, mode.getEntries().length);
        mode.setValue("DOWNLOAD");
        // Setting the list preference stores the value getPlayerMode reads.
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(app));
    }

    @Test
    public void feedDatesInTheirRfc822Forms() {
        assertEquals(DATE_MS, DateParser.parse(DATE).getTime());
        assertEquals(DATE_MS, DateParser.parse("2 Jan 2017 09:30:00 GMT").getTime());
        // 10:30 at +0100 is 09:30 UTC, the same instant as DATE.
        assertEquals(DATE_MS, DateParser.parse("Mon, 2 Jan 2017 10:30 +0100").getTime());
        // 04:29:30 EST is 09:29:30 UTC, 30 s before DATE_MS.
        assertEquals(DATE_MS - 30000, DateParser.parse("02 Jan 2017 04:29:30 EST").getTime());
        // ISO dates and the empty string give null.
        assertNull(DateParser.parse("2017-01-02"));
        assertNull(DateParser.parse(""));
    }

    @Test
    public void timesAndDownloadProgress() {
        // 999 ms is under a second, so it shows 0:00; an hour adds a third field, 3725000 ms is
        // 1:02:05.
        assertEquals("0:00", FormatUtils.formatTime(999));
        assertEquals("1:05", FormatUtils.formatTime(65000));
        assertEquals("1:02:05", FormatUtils.formatTime(3725000));
        // formatDuration takes seconds: 3725 s is the same 1:02:05.
        assertEquals("1:02:05", FormatUtils.formatDuration(3725));
        String mb = android.text.format.Formatter.formatFileSize(app, 1500000);
        String gb = android.text.format.Formatter.formatFileSize(app, 3000000000L);
        assertEquals("Downloading " + mb, FormatUtils.formatProgress(app, 1500000, app.getString(R.string.downloading_x_bytesize)));
        assertEquals("Downloading " + mb + " of " + gb,
                FormatUtils.formatProgress(app, 1500000, 3000000000L, app.getString(R.string.downloading_x_of_y_bytesize)));
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647); sizes a million bytes apart must
        // still convert to increasing units there.
        assertTrue(FormatUtils.toProgressUnits(3000000000L) > FormatUtils.toProgressUnits(2999000000L));
    }
}
