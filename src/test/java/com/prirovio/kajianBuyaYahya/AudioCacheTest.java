/*
 * Robolectric tests that drive FileDownloader and AudioCacheService directly and watch their local
 * broadcasts. setUp starts an HTTP server on a free loopback port that serves 5 MB bodies,
 * registers a receiver that records every broadcast into got, and opens the audio_cache.dat cache.
 * Each test then calls the service entry points, lets queued work run, and asserts on the recorded
 * action names, extras and files. The two latches let the slow.mp3 handler and a test coordinate:
 * sent opens once a first chunk is flushed, and go releases the rest.
 */
package com.prirovio.kajianBuyaYahya;

import static com.prirovio.kajianBuyaYahya.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through its services, against a local HTTP server: slow.mp3 stops after
 * 2 MB until the test lets it go on, missing.mp3 is a 404 and page.html an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is P or X plus a suffix; X is the prefix of the extras.
     */
    private static final String P = "com.prirovio.kajianBuyaYahya.", X = P + "extra.";
    /**
     * SIZE is 5 MB, the body of every non-HTML response; CHUNK is 2 MB, where slow.mp3 pauses.
     */
    private static final int SIZE = 5 * 1024 * 1024, CHUNK = 2 * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and read by the tests after they idle it.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * tearDown opens go, so that no handler thread waits out its 10 s after a test ends.
     */
    private final CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
    /**
     * Written from server threads, hence volatile. It holds the last request's Accept header, or
     * null when no request has arrived since it was cleared.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.prepare();
        // Port 0 picks a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a slow.mp3 handler blocked on go does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                String path = ex.getRequestURI().getPath();
                accept = ex.getRequestHeaders().getFirst("Accept");
                boolean html = path.endsWith(".html");
                byte[] body = html ? "<html>".getBytes() : new byte[SIZE];
                ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                try {
                    // 404 for /missing and 200 otherwise; the body is sent either way with its
                    // declared length.
                    ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                    OutputStream out = ex.getResponseBody();
                    // slow.mp3 writes 2 MB and then blocks on go; every other path writes its
                    // whole body at once.
                    int first = path.startsWith("/slow") ? CHUNK : body.length;
                    out.write(body, 0, first);
                    out.flush();
                    sent.countDown();
                    // If go is not opened within 10 s, the rest is never written.
                    if (first < body.length && go.await(10, TimeUnit.SECONDS)) out.write(body, first, body.length - first);
                } catch (Exception e) {
                    // the client hung up
                }
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it, as with the
        // broadcast sent in downloadForAnotherCacheFileIsRecordedThere.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED")) filter.addAction(P + "FileDownloader.broadcast." + a);
        for (String a : asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "STATUS_CHANGE")) filter.addAction(P + "AudioCache.broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = Host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        Host.run();
    }

    @After
    public void tearDown() {
        go.countDown();
        server.stop(0);
    }

    /** The broadcasts so far, as "FileDownloader.PROGRESS", "AudioCache.DOWNLOADED", ... */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        // com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.PROGRESS becomes
        // FileDownloader.PROGRESS.
        for (Intent i : got) names.add(i.getAction().replace(P, "").replace("broadcast.", ""));
        return names;
    }

    private Intent download(String name, File to, boolean overwrite) {
        // The overwrite flag and the unacceptable MIME list drive the two refusals tested below:
        // an existing target with overwrite off, and a text/html response.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + name)
                .putExtra(X + "TO_PATH", to.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putExtra(X + "OVERWRITE", overwrite)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
    }

    @Test
    public void downloaderReportsChunksAndRefusesBadResponses() {
        FileDownloader downloader = Host.service(FileDownloader.class);
        File file = new File(app.getFilesDir(), "a.mp3");
        downloader.onHandleIntent(download("a.mp3", file, true));
        // Delivers the broadcasts queued on the main looper, so that got holds them.
        ShadowLooper.idleMainLooper();
        // One DOWNLOADING, one PROGRESS per chunk and one DOWNLOADED.
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.PROGRESS",
                "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED"), actions());
        // 5% of 5 MB is under the 2 MB minimum: whole chunks, then the rest.
        for (int i = 1; i <= 3; i++) {
            // Progress reads 2 MB, then 4 MB, then is capped at 5 MB, since min(3 × 2 MB, 5 MB) is
            // 5 MB; each report carries the 5 MB total.
            assertEquals(Math.min(i * CHUNK, SIZE), got.get(i).getLongExtra(X + "PROGRESS_BYTES", 0));
            assertEquals(SIZE, got.get(i).getLongExtra(X + "TOTAL_BYTES", 0));
        }
        assertEquals(SIZE, file.length());
        // The ACCEPT_HEADER extra reaches the server as the Accept header.
        assertEquals("audio/*", accept);

        // Overwrite off with the file present: no request, no DOWNLOADING.
        got.clear();
        accept = null;
        downloader.onHandleIntent(download("a.mp3", file, false));
        ShadowLooper.idleMainLooper();
        assertEquals(asList("FileDownloader.DOWNLOADED"), actions());
        // Still null, so no request reached the server.
        assertNull(accept);

        got.clear();
        File missing = new File(app.getFilesDir(), "b.mp3"), page = new File(app.getFilesDir(), "c.mp3");
        downloader.onHandleIntent(download("missing.mp3", missing, true));
        downloader.onHandleIntent(download("page.html", page, true));
        ShadowLooper.idleMainLooper();
        // Each failure still starts with DOWNLOADING, so the request went out before the response
        // was refused.
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.ERROR", "FileDownloader.DOWNLOADING",
                "FileDownloader.ERROR"), actions());
        assertTrue(got.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(got.get(3).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        // Neither the 404 nor the HTML response leaves a file behind.
        assertFalse(missing.exists() || page.exists());
    }

    @Test
    public void cacheDownloadsReportsAndDeletes() {
        String uri = base + "a.mp3";
        // Sent as a start command, the way an intent would reach the service.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        Host.run();
        List<String> states = new ArrayList<>();
        for (Intent i : got) if (i.hasExtra(X + "STATUS")) states.add(i.getStringExtra(X + "STATUS"));
        // The STATUS extra goes QUEUED, DOWNLOADING, DOWNLOADED in that order; broadcasts without
        // STATUS are skipped.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(actions().containsAll(asList("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED")));
        assertTrue(cache.isAvailable(uri));
        File file = new File(cache.getFilePath(uri));
        // The cached file sits in the app's external files folder.
        assertEquals(app.getExternalFilesDir(null), file.getParentFile());
        assertEquals(SIZE, file.length());

        got.clear();
        // With the file already cached, download still returns true and reports ALREADY_IN_CACHE
        // instead of fetching.
        assertTrue(cache.download(uri, false));
        Host.run();
        assertTrue(actions().contains("AudioCache.ALREADY_IN_CACHE"));
        assertFalse(actions().contains("FileDownloader.DOWNLOADING"));
        // No download ran, so the service is not left in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        Host.run();
        assertTrue(actions().contains("AudioCache.DELETED"));
        assertFalse(file.exists() || cache.isAvailable(uri));
        // After the delete, the uri's state reads READY.
        assertEquals(READY, cache.getState(uri));
    }

    @Test
    public void cancelByUriStopsTheDownloadButNotAStaleOrOtherCancel() throws Exception {
        String uri = base + "slow.mp3";
        // Queues a FileDownloader job, which the test takes and runs by hand on its own thread.
        cache.download(uri, false);
        // The intent the cache asked to start, taken from Robolectric's record of started
        // services.
        final Intent job = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Host.service(FileDownloader.class);
        // Cancels reach the worker queue too; it is held so the test's thread is the only worker.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        Thread worker = new Thread() {
            @Override
            public void run() {
                downloader.onHandleIntent(job);
            }
        };
        worker.start();
        // Waits until 2 MB have been sent, so the download is mid-stream when the cancels arrive.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(uri);
        // The cancel intent that cancelDownload started; three variants of it are delivered below.
        Intent cancel = shadowOf(app).getNextStartedService();
        // A copy stamped with TIMESTAMP 1, far older than the download, plays the stale cancel;
        // the next copy names another uri.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "TIMESTAMP", 1L), 0, 2);
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", base + "other.mp3"), 0, 3);
        ShadowLooper.idleMainLooper();
        // Neither of those two copies cancelled the download.
        assertFalse(actions().contains("FileDownloader.CANCELLED"));

        // The unmodified cancel. go then lets the server send the rest, so the worker is not left
        // waiting on the socket.
        downloader.onStartCommand(cancel, 0, 4);
        go.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();
        assertTrue(actions().contains("FileDownloader.CANCELLED"));
        assertFalse(actions().contains("FileDownloader.DOWNLOADED"));
        assertEquals(CANCELLED, cache.getState(uri));
        // The partial file is removed.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void positionsSurviveSaveAndLoad() {
        String a = base + "a.mp3", b = base + "b.mp3";
        cache.setProgress(a, 1234);
        cache.setProgressAndState(b, 99, PAUSED);
        // Uri c was never recorded, so its progress reads 0.
        assertEquals(0, cache.getProgress(base + "c.mp3"));
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Host.run();
        assertTrue(actions().contains("AudioCache.SAVED"));

        // As in a new process: a new service and an empty registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host.prepare();
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        // Recorded before the file is opened: merged into the loaded map, not lost.
        fresh.setProgress(base + "c.mp3", 77);
        fresh.setCurrentFile("audio_cache.dat");
        Host.run();
        assertEquals(77, fresh.getProgress(base + "c.mp3"));
        assertEquals(1234, fresh.getProgress(a));
        assertEquals(99, fresh.getProgress(b));
        assertEquals(PAUSED, fresh.getState(b));
    }

    @Test
    public void mergeAndDeleteTakesInAnOldCacheFileOnce() throws Exception {
        String a = base + "a.mp3", c = base + "c.mp3";
        File dir = app.getExternalFilesDir(null), superseded = new File(dir, "old.mp3");
        assertTrue(superseded.createNewFile());
        // A separate map written as Old_cache.dat, which says a's file is old.mp3 and holds c's
        // position.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFileName(a, "old.mp3");
        old.setCached(a, true);
        old.setProgressAndState(c, 500, STOPPED);
        old.write(app, "Old_cache.dat");
        // The open map says a's file is new.mp3, so the two maps disagree about a.
        AudioCacheMap open = AudioCacheService.getCacheMap("audio_cache.dat");
        open.setFileName(a, "new.mp3");
        open.setCached(a, true);

        cache.mergeAndDelete("Old_cache.dat");
        Host.run();
        assertEquals(500, cache.getProgress(c));
        assertEquals(STOPPED, cache.getState(c));
        assertEquals(new File(dir, "new.mp3").getPath(), cache.getFilePath(a));
        // The open map's file wins; the old map's file for the same uri is deleted.
        assertFalse(superseded.exists());
        assertTrue(actions().contains("AudioCache.DELETED"));
        // The old cache file is gone after the merge.
        assertFalse(app.getFileStreamPath("Old_cache.dat").exists());

        cache.mergeAndDelete("Old_cache.dat");
        // A second merge of the now-missing file starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "x.mp3", path = new File(app.getExternalFilesDir(null), "x.mp3").getPath();
        // A finished-download broadcast that names other.dat as its cache file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", path)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        Host.run();
        AudioCacheMap other = AudioCacheMap.read(app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(DOWNLOADED, other.getState(uri));
        // The open cache, audio_cache.dat, gains no entry for the uri.
        assertFalse(cache.hasItem(uri));
        // The cache's own DOWNLOADED broadcast passes on the uri and the path it was given.
        Intent downloaded = got.get(actions().indexOf("AudioCache.DOWNLOADED"));
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
    }
}
