/*
 * Drives Audio281642's track context menu to set bundled, downloaded and cached tracks as
 * ringtone, notification or alarm sound, and to build share text. setUp swaps in a small media
 * provider that records the last inserted row and refuses a second row for the same path. It then
 * starts the activity and listens for reply broadcasts, whose action suffixes pile up in replies.
 * Each test picks a menu entry through entry and choose, then checks the copied file, the row, the
 * system default URI, a toast or a started intent. Refusals are shown by replies staying empty.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone, notification or alarm sound, and share, from the track menu of Audio281642.
 * The tracks: 0 and 1 bundled clips, 2 the live stream, 3 and 4 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the two reply actions; onReceive strips it, so replies gathers only suffixes such
     * as RINGTONE_SET or ERROR.
     */
    private static final String REPLY = "com.prirovio.kajianBuyaYahya.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Suffixes are appended in arrival order, so exactly "RINGTONE_SET" means one success and no
     * error; two successes would read "RINGTONE_SETRINGTONE_SET".
     */
    private String replies = "";
    private Audio281642 activity;
    /**
     * Values of the latest insert into the fake media provider, and the URI built for them;
     * assertDefault reads both.
     */
    private ContentValues row;
    private Uri rowUri;

    @Before
    public void setUp() {
        // Mounted storage and a granted write permission are the starting point;
        // storageMustBeMounted and deniedStoragePermissionSetsNothing each undo one of them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // Stands in for an API 28 MediaStore: one row per path (Robolectric's own is API 29+).
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            // Paths that have a live row; insert and delete keep it in step, so a repeated
            // registration is accepted only after the old row is removed.
            final Set<String> paths = new HashSet<>();

            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return null; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

            public Uri insert(Uri uri, ContentValues values) {
                row = values;
                // The URI ends in the number of rows before this one, so the first insert into an
                // empty set gets .../0.
                rowUri = Uri.withAppendedPath(uri, "" + paths.size());
                // HashSet.add is false for a path already present, and then the insert returns
                // null.
                return paths.add(values.getAsString(MediaStore.MediaColumns.DATA)) ? rowUri : null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                // Deletes by the first selection argument, taken as the file path; the selection
                // text itself is not read.
                return paths.remove(args[0]) ? 1 : 0;
            }
        });
        // Host.prepare comes before building the activity and Host.run after it, as in choose, so
        // work started during setup has run before any test begins.
        Host.prepare();
        activity = Robolectric.buildActivity(Audio281642.class).setup().get();
        Host.run();
        IntentFilter filter = new IntentFilter(REPLY + "RINGTONE_SET");
        filter.addAction(REPLY + "ERROR");
        // Registered only after setup, so broadcasts sent while the activity started are not
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies += intent.getAction().substring(REPLY.length());
            }
        }, filter);
    }

    /**
     * Builds the track's context menu fresh and returns the first item in the given group, or null
     * when the activity left that entry out; groups used here are 1 ringtone, 2 notification, 3
     * alarm and 4 share.
     */
    private MenuItem entry(int group, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onTrackContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** Picks a menu entry and lets the services it starts run. */
    private void choose(MenuItem item) {
        activity.onContextItemSelected(item);
        // Host.run follows the selection so the copy, registration and reply broadcast are done
        // before the asserts read them.
        Host.run();
    }

    /**
     * Items come from the playlist manager's current playlist; tests change their fields in place
     * before picking an entry.
     */
    private AudioItem track(int index) {
        return Audio281642_PlaylistManager.getCurrentPlaylist().getItem(index);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, then closes the stream, so callers pass a fresh
        // stream each time.
        for (int b; (b = in.read()) != -1; )
            out.write(b);
        in.close();
        return out.toByteArray();
    }

    /** The track was copied into the folder, registered as that kind of sound and made the default. */
    private void assertDefault(int type, String folder, String kind, byte[] content) throws Exception {
        // The copy's path is the DATA column of the last inserted row; its parent must be the
        // public folder for that kind of sound.
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        assertArrayEquals(content, read(new FileInputStream(copy)));
        assertTrue(row.getAsBoolean(kind));
        // The system default for the type must be the very URI the provider built, e.g. .../0
        // after the first insert.
        assertEquals(rowUri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals("RINGTONE_SET", replies);
    }

    @Test
    public void ringtoneFromABundledClip() throws Exception {
        // On the second pass the copy's path is already in the fake provider, so the insert
        // succeeds only if the earlier row was deleted first; rowUri is .../0 both times.
        for (int i = 0; i < 2; i++) {
            // Set twice, the same file is registered anew.
            replies = "";
            choose(entry(1, 0));
            assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, read(app.getAssets().open("Audio281642/clip1.wav")));
        }
    }

    @Test
    public void notificationSoundFromADownload() throws Exception {
        byte[] tone = read(app.getAssets().open("Audio281642/clip2.wav"));
        // Port 0 lets the system pick a free port, read back with getAddress when building the
        // track URIs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            // Pointing episode track 3 at the local server makes the download come from here.
            track(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            choose(entry(2, 3));
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, tone);

            // A download that fails sets nothing.
            track(4).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.wav";
            replies = "";
            // No context serves /missing.wav, so the server answers 404 and only ERROR may be
            // broadcast.
            choose(entry(2, 4));
            assertEquals("ERROR", replies);
        } finally {
            // Stopped in finally so a failed assert does not leave the port bound for later tests.
            server.stop(0);
        }
    }

    @Test
    public void alarmSoundFromTheAudioCache() throws Exception {
        // The episode's host is not running: only the cached copy can be used.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cache map links track 3's URI to a file name; getFilePath then gives where the copy
        // must be written, and its folder may not exist yet.
        cache.setFileName(track(3).uri, "episode.wav");
        File file = new File(cache.getFilePath(track(3).uri));
        file.getParentFile().mkdirs();
        // Three known bytes let the alarm copy be compared byte for byte.
        byte[] content = {1, 2, 3};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        choose(entry(3, 3));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, content);
    }

    @Test
    public void liveStreamIsRefused() {
        // Track 2 is the live stream; group 2 asks for a notification sound, whose name fills the
        // refusal text.
        choose(entry(2, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void ringtoneNeedsTelephony() {
        // The item is taken while telephony is present; after the phone type becomes none the
        // rebuilt menu drops group 1, and the stale item must still be refused with a toast.
        MenuItem ringtone = entry(1, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1, 0));
        choose(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void storageMustBeMounted() {
        // With storage removed, the alarm request on bundled clip 0 stops at a toast naming the
        // alarm sound kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(entry(3, 0));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        shadowOf(app).denyPermissions(STORAGE);
        choose(entry(2, 0));
        // The activity asks for storage with request code 2; answering denied with that code must
        // start nothing.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.run();
        assertTrue(replies.isEmpty());
    }

    private void writeSettings(int mode) {
        // Sets the app-op checked for writing system settings, for this process's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void returningFromWriteSettingsWithoutTheRightDropsTheRequest() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Without the write-settings right the notification request first shows a dialog; its
        // positive button opens the system settings page for this package.
        choose(entry(2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Comes back canceled from the settings page while the right is still missing, which drops
        // the pending request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The right granted later does not bring the dropped request back.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A further canceled result, now with the right allowed, must not revive it.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        Host.run();
        assertTrue(replies.isEmpty());
    }

    private void assertShared(int index, String text) {
        // The started activity's EXTRA_TEXT must be listening_to formatted with the expected text.
        choose(entry(4, index));
        assertEquals(activity.getString(R.string.listening_to, text),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextNamesTheTrackWithItsTags() {
        AudioItem clip = track(0);
        clip.artist = "R";
        clip.album = "L";
        clip.year = "Y";
        // Present tags are joined with ", " in parentheses after the title; null or empty ones are
        // skipped, no parentheses appear when none are left, and with no title the asset's file
        // name stands in.
        assertShared(0, "First Clip (R, L, Y)");
        clip.artist = null;
        assertShared(0, "First Clip (L, Y)");
        clip.album = "";
        assertShared(0, "First Clip (Y)");
        clip.year = null;
        assertShared(0, "First Clip");
        clip.title = null;
        assertShared(0, "clip1.wav");
        track(2).artist = "R";
        // For the live stream the share text also ends with its URI after a space.
        assertShared(2, "Live Radio (R) " + track(2).uri);
    }

    @Test
    public void shareWithNothingCurrentNamesTheAccentColour() {
        // The options menu's share item, with nothing current, fills listening_to with the name of
        // the activity's accent colour.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, ColorUtils.getColorName(activity, activity.accentColor)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
