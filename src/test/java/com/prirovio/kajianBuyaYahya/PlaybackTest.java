/*
 * Drives the list player screen Audio281642, the soundboard and AudioService under Robolectric,
 * checking player state, positions and what the screen shows. Each test starts from Host.prepare
 * and takes its AudioService from Host. Screen actions are followed by Host.run. Time moves only
 * through idle, which advances the main looper, so the shadow player's position and track
 * completion move with it. The AnyMedia shadow gives every source a CLIP_MS length, so idling a
 * clip's length means the current track has ended. Service commands are explicit intents carrying
 * a TRACK_INDEX extra, delivered through Host.
 */
package com.prirovio.kajianBuyaYahya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Playback: the list player's controls as the user works them, the soundboard's commands, and the
 * service's rules for the end of a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.AnyMedia.class)
public class PlaybackTest {
    /**
     * Length every shadowed source reports: 5000 ms shows as "0:05" in time_total, and idling
     * CLIP_MS + 100 runs just past the end of a track.
     */
    private static final int CLIP_MS = 5000;
    /**
     * Prefix of AudioService actions; the tests append PLAY or PREV to it.
     */
    private static final String AUDIO = "com.prirovio.kajianBuyaYahya.audio.action.";
    private static final String TRACK_INDEX = "com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX";

    /** Every data source plays for CLIP_MS unless the test made it fail with addException. */
    @Implements(MediaPlayer.class)
    public static class AnyMedia extends ShadowMediaPlayer {
        /**
         * Both overrides register the source before calling super, so the shadow player has media
         * info for any path or file the app sets instead of needing each one listed in advance.
         */
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            known(DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            known(DataSource.toDataSource(fd, offset, length));
            super.setDataSource(fd, offset, length);
        }

        /**
         * Adds info only when none exists, so a source a test already described keeps its own
         * info; the new info is CLIP_MS long with no preparation delay.
         */
        private static void known(DataSource source) {
            if (getMediaInfo(source) == null)
                addMediaInfo(source, new MediaInfo(CLIP_MS, 0));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // Runs before the service is looked up, so every test begins with the state Host.prepare
        // sets up.
        Host.prepare();
        service = Host.service(AudioService.class);
    }

    /**
     * idle(0) runs only what is already due; a positive value also moves the clock, which is how
     * the tests let playback advance.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Tests pass -1 when no track should start by itself; autoPlayTrackExtraStartsThatTrack passes
     * 1 and expects the second clip to play.
     */
    private Audio281642 open(int autoPlayTrack) {
        Intent intent = new Intent(app, Audio281642.class).putExtra("AutoPlayTrack", autoPlayTrack);
        Audio281642 activity = Robolectric.buildActivity(Audio281642.class, intent).setup().get();
        // As after every later step that can reach the service, Host.run comes before anything is
        // asserted.
        Host.run();
        return activity;
    }

    private static String text(Audio281642 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Audio281642 activity, int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    /**
     * The class is set explicitly so the intent goes to that service; idle(0) then runs whatever
     * the command posted to the main looper.
     */
    private void command(Class<? extends AudioService> cls, String action, int track) {
        Host.deliver(new Intent(action).setClass(app, cls).putExtra(TRACK_INDEX, track));
        idle(0);
    }

    /** Long-presses the row: its play, pause and stop entries (groups 15 to 17) by title. */
    private static Map<String, MenuItem> playerEntries(Audio281642 activity, int row) {
        // The list is laid out first so the RecyclerView has child views; getChildAt counts
        // laid-out rows, not adapter positions.
        AudioListTest.layOut(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Keyed by title in menu order; a second entry with the same title would replace the
        // first, and tests compare only the key sets.
        Map<String, MenuItem> entries = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 15 && menu.getItem(i).getGroupId() <= 17)
                entries.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        return entries;
    }

    private static void choose(Audio281642 activity, int row, String title) {
        // get returns null when the row does not offer that title.
        activity.onContextItemSelected(playerEntries(activity, row).get(title));
        Host.run();
    }

    /** A list of url tracks named t0, t1, ... */
    private static Playlist tracks(int count) {
        // Every track is a url entry; the shadow gives each a CLIP_MS length, so the host.test
        // addresses never need to answer.
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://host.test/t" + i + ".wav";
            titles[i] = "t" + i;
            types[i] = "url";
        }
        return new Playlist.PlaylistBuilder("Audio281642/rules", "rules").withEntries(files, titles, titles, types).build();
    }

    @Test
    public void tappedTrackPlaysWithItsTitleDurationAndPauseButton() {
        Audio281642 activity = open(-1);
        activity.onTrackClicked(0);
        Host.run();

        assertTrue(service.isPlaying());
        // Row 0 of the screen's bundled list is clip1.wav titled "First Clip".
        assertEquals("clip1.wav", service.getCurrentItem().uri);
        assertEquals("First Clip", text(activity, R.id.track_title));
        // Seek bar max is the duration in milliseconds; 5000 ms formats as "0:05".
        assertEquals(CLIP_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aRowsLongPressMenuPlaysPausesAndStopsThatRow() {
        Audio281642 activity = open(-1);
        choose(activity, 1, "Play");
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        // While row 1 plays its menu offers Pause and Stop, and every other row offers only Play.
        assertEquals(new HashSet<>(Arrays.asList("Pause", "Stop")), playerEntries(activity, 1).keySet());
        assertEquals(new HashSet<>(Arrays.asList("Play")), playerEntries(activity, 0).keySet());

        choose(activity, 1, "Pause");
        assertTrue(service.isPaused());
        assertEquals(new HashSet<>(Arrays.asList("Play", "Stop")), playerEntries(activity, 1).keySet());
        choose(activity, 1, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseHoldsThePlaceAndBlinksResumeAndSeekMoveOnStopEnds() {
        Audio281642 activity = open(-1);
        activity.onTrackClicked(0);
        Host.run();
        // Two seconds of playback give the pause a nonzero position to hold.
        idle(2000);
        click(activity, R.id.pause);
        int held = service.getPosition();
        View time = activity.findViewById(R.id.time_current);
        // The paused time blinks: hidden 600 ms after pausing, shown again 500 ms later at 1100
        // ms.
        idle(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(held, service.getPosition());

        click(activity, R.id.play);
        idle(600);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // After resuming, 600 ms of play moves the position by about 600; the 100 ms delta absorbs
        // looper tick rounding.
        assertEquals(held + 600, service.getPosition(), 100);

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a user drag to 4000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        idle(0);
        assertEquals(4000, service.getPosition(), 100);

        // Stop is an options-menu item, not a view click.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run();
        assertTrue(service.isStopped());
        // After stop the position reads -1 and the title falls back to no_track.
        assertEquals(-1, service.getPosition());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
    }

    @Test
    public void nextAndPrevButtonsChangeTrack() {
        Audio281642 activity = open(-1);
        activity.onTrackClicked(0);
        Host.run();
        click(activity, R.id.next);
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Second Clip", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatChoicesOutliveTheScreen() {
        Audio281642 activity = open(-1);
        // One click on the repeat indicator leads to ONE_TRACK; the second open builds a new
        // screen, and both modes are still set on the service.
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        open(-1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() {
        open(1);
        assertTrue(service.isPlaying());
        assertEquals("clip2.wav", service.getCurrentItem().uri);
    }

    @Test
    public void failingSourceReportsItsErrorAsTheTitle() {
        // The exception is registered for the address behind row 2, so preparing it fails; the
        // service ends stopped and the title shows error_message with the exception's text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live.wav"), new IOException("Not found"));
        Audio281642 activity = open(-1);
        activity.onTrackClicked(2);
        Host.run();
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.error_message, "Not found"), text(activity, R.id.track_title));
    }

    @Test
    public void soundboardPlayRestartsAPlayingClip() {
        // The soundboard plays from the list set on AudioService.
        AudioService.setPlaylist(tracks(2));
        command(SoundboardService.class, "com.prirovio.kajianBuyaYahya.soundboard.action.PLAY", 1);
        SoundboardService board = Host.service(SoundboardService.class);
        idle(2000);
        // A second PLAY of the playing track, 2000 ms in, restarts it at position 0 instead of
        // toggling pause.
        command(SoundboardService.class, "com.prirovio.kajianBuyaYahya.soundboard.action.PLAY", 1);
        assertTrue(board.isPlaying());
        assertEquals(1, board.currentTrackIndex);
        assertEquals(0, board.getPosition());
    }

    @Test
    public void noisyOutputPausesTheSoundboard() {
        AudioService.setPlaylist(tracks(1));
        command(SoundboardService.class, "com.prirovio.kajianBuyaYahya.soundboard.action.PLAY", 0);
        // The broadcast goes through the app, so the soundboard must be registered for it; idle(0)
        // delivers it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(Host.service(SoundboardService.class).isPaused());
    }

    /** Plays track first of a three-track list; the track playing a clip's length later, -1 if none. */
    private int afterEndOf(int first, Playlist.RepeatMode repeat) {
        Playlist list = tracks(3);
        // Repeat mode is set before the list is handed over; each call builds a fresh list, so two
        // calls in one test share no list state.
        list.repeatMode = repeat;
        AudioService.setPlaylist(list);
        command(AudioService.class, AUDIO + "PLAY", first);
        idle(CLIP_MS + 100);
        // CLIP_MS + 100 runs past the first track's end, so this reports what the end-of-track
        // rule chose.
        return service.isPlaying() ? service.currentTrackIndex : -1;
    }

    @Test
    public void repeatOffGoesOnThenStopsAtTheEndOfTheList() {
        // Repeat off: the end of track 0 starts track 1, while the end of the last track 2 stops
        // playback.
        assertEquals(1, afterEndOf(0, Playlist.RepeatMode.OFF));
        assertEquals(-1, afterEndOf(2, Playlist.RepeatMode.OFF));
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWraps() {
        // Repeat one: track 1 replays itself. Repeat all: the end of the last track 2 wraps to 0.
        assertEquals(1, afterEndOf(1, Playlist.RepeatMode.ONE_TRACK));
        assertEquals(0, afterEndOf(2, Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        Playlist list = tracks(3);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() builds the order before the list reaches the service.
        list.shuffle();
        AudioService.setPlaylist(list);
        command(AudioService.class, AUDIO + "PLAY", 1);
        Set<Integer> played = new HashSet<>();
        // Samples the current track at 0, CLIP_MS and 2 × CLIP_MS: three tracks in a row; three
        // distinct indexes mean none came back early.
        for (int i = 0; i < 3; i++) {
            played.add(service.currentTrackIndex);
            idle(CLIP_MS);
        }
        assertEquals(3, played.size());
    }

    @Test
    public void aNewBuildOfThePlayingListKeepsItsPlace() {
        AudioService.setPlaylist(tracks(3));
        command(AudioService.class, AUDIO + "PLAY", 1);
        // A reopened or refreshed screen hands over a new build of the same list.
        AudioService.updatePlaylist(tracks(3));
        idle(CLIP_MS + 100);
        // Had the new build reset the place, track 1's end would not lead to track 2.
        assertEquals(2, service.currentTrackIndex);
    }

    @Test
    public void downloadAndPlayOfAnotherListPlaysFromThatList() throws Exception {
        AudioService.setPlaylist(tracks(2));
        command(AudioService.class, AUDIO + "PLAY", 1);
        Playlist podcast = new Playlist.PlaylistBuilder("Podcast30936/playlist_0", "podcast").withEntries(
                new String[] {"http://host.test/e0.wav"}, new String[] {"e0"}, new String[] {"e0"}, new String[] {"url"}).build();
        Podcast30936_PlaylistManager.setCurrentPlaylist(podcast);
        // The notification intent comes from the podcast screen with a list other than the one
        // playing; the service must switch to that list's episode.
        Podcast30936.createNotificationIntent(app, podcast, 0, "e0", 7).send();
        Host.run();
        assertEquals("http://host.test/e0.wav", service.getCurrentItem().uri);
    }

    @Test
    public void prevAtTheFirstTrackRestartsIt() {
        AudioService.setPlaylist(tracks(3));
        command(AudioService.class, AUDIO + "PLAY", 0);
        idle(2000);
        // PREV on track 0, 2000 ms in, restarts the same track from 0 and keeps playing.
        command(AudioService.class, AUDIO + "PREV", 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, service.getPosition());
    }
}
