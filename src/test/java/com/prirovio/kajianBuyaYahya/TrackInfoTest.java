/*
 * Checks the track-info dialog of Audio281642 for live, asset and URL items, and the failure codes
 * of ShoutcastInfoLoader. A local HTTP server serves the status page at /7.html, with its body and
 * status set per test and each request counted. showInfo starts the activity, replaces the
 * playlist with one item and picks the track-info entry. The main looper is idled after each step,
 * so the results posted back are shown before text reads the dialog. Robolectric's metadata shadow
 * supplies titles or exceptions for asset and URL items.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info lookup of Audio281642's context menu, for each kind of item, against a local
 * Shoutcast status page and Robolectric's media metadata.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog's lines are joined with the platform line separator, so the expected text is
     * built with it too.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * The handler runs on the server's threads, so the hit count is atomic and the response fields
     * are volatile.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private volatile int status = 200;
    private volatile String page;
    private ActivityController<Audio281642> controller;

    @Before
    public void startServer() throws IOException {
        Host.prepare();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so each hit means the loader fetched the status page from the
        // stream URL's host and port.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            // page must be set before any fetch reaches the handler.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port before the next test starts its own server.
        server.stop(0);
    }

    private String live() {
        // The stream path itself is never served; only its host and port lead to the status page.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav";
    }

    /** Starts Audio281642 with one track and picks "Track info" on its row. */
    private Audio281642 showInfo(String type, String file) {
        controller = Robolectric.buildActivity(Audio281642.class).setup();
        Audio281642 activity = controller.get();
        // The single entry comes from parallel arrays: the file, title "Item", description "About"
        // and the type.
        Audio281642_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio281642/playlist_0", "Test")
                .withEntries(new String[]{file}, new String[]{"Item"}, new String[]{"About"}, new String[]{type})
                .build());
        // The expanded broadcast makes the activity take up the new playlist; idling delivers it
        // before the menu item is picked.
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent(Audio281642_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        idle();
        pickTrackInfo(activity);
        return activity;
    }

    private void pickTrackInfo(Audio281642 activity) {
        // Only the group is set, and group 6 selects track info.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including results the loader posts back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    private static String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden section reads as null, which the asserts use to show it was not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveItemShowsTheStatusPage() {
        // The assert below maps the fields: 3 and 2 to current listeners, 9 to peak, 100 to max,
        // 128 to bitrate, and all after the sixth comma, its own comma included, to the title; the
        // title section is the item name, a blank line, then that song.
        page = "<html><body>3,1,9,100,2,128,Artist - Song, Part 2</body></html>";
        Audio281642 activity = showInfo("live", live());
        assertEquals("Item" + NL + NL + "Artist - Song, Part 2", text(R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + NL
                + activity.getString(R.string.metadata_peak_listeners, 9) + NL
                + activity.getString(R.string.metadata_max_listeners, 100) + NL
                + activity.getString(R.string.metadata_bitrate, 128), text(R.id.shoutcast_text));
    }

    @Test
    public void assetItemShowsItsEmbeddedTitle() throws IOException {
        // Descriptors are told apart by offset, so the title belongs to the asset's own stretch.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        // The asset's start offset inside the package tells its descriptor apart, so the title is
        // registered under "asset@" plus that offset.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio281642/clip1.wav")) {
            offset = afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Low Tone");
        showInfo("asset", "clip1.wav");
        assertEquals("Item" + NL + NL + "Low Tone", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void urlItemWithoutTitleShowsOnlyTheItem() {
        // Nothing listens on port 1 and no metadata is registered for this URL, so only the item
        // name and description appear.
        showInfo("url", "http://127.0.0.1:1/episode.mp3");
        assertEquals("Item", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("About", text(R.id.description_text));
    }

    @Test
    public void unreadableUrlReportsFailure() {
        String url = "http://127.0.0.1:1/episode.mp3";
        // The registered exception makes reading this URL's metadata fail, which must end in the
        // failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        Audio281642 activity = showInfo("url", url);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private int failure(String body, int code, String url) {
        page = body;
        status = code;
        // A one-element array lets the anonymous callback store the code; 0 stays when onFailure
        // is never called.
        final int[] result = {0};
        new ShoutcastInfoLoader(new ShoutcastInfoCallbacks() {
            @Override
            public void onResult(TrackInfo info) {
            }

            @Override
            public void onFailure(int statusCode) {
                result[0] = statusCode;
            }
        }).execute(url);
        idle();
        return result[0];
    }

    @Test
    public void statusPageFailuresCarryTheirCode() {
        // -3 for a body without the title field or with a non-number among the counts, the HTTP
        // status itself for 404, and -1 when nothing listens on port 1.
        assertEquals(-3, failure("<body>3,1,9,100,2,128</body>", 200, live()));
        assertEquals(-3, failure("<body>3,1,9,x,2,128,Song</body>", 200, live()));
        assertEquals(404, failure("", 404, live()));
        assertEquals(-1, failure("", 200, "http://127.0.0.1:1/live.wav"));
    }

    @Test
    public void badStatusPageIsNotFetchedAgain() {
        page = "<html><body>no statistics</body></html>";
        Audio281642 activity = showInfo("live", live());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Picking again after the bad page must not fetch it a second time: hits stays 1 and the
        // dialog shows only the item name.
        pickTrackInfo(activity);
        assertEquals(1, hits.get());
        assertEquals("Item", text(R.id.title_text));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The bad URL is written to saved state under LastBad7Html.
        assertEquals(live(), state.getString("LastBad7Html"));
    }

    @Test
    public void httpErrorIsFetchedAgain() {
        page = "";
        // A 503 is not remembered as bad, so picking track info twice fetches the page twice.
        status = 503;
        pickTrackInfo(showInfo("live", live()));
        assertEquals(2, hits.get());
    }
}
