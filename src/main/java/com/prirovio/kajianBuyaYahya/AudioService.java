/*
 * Plays one track at a time from the shared static playlist. Commands arrive in onStartCommand,
 * and playTrack builds and prepares a new AudioPlayer. onPrepared and startPlayback then take
 * audio focus and start it, and onCompletion advances the playlist and calls playTrack again until
 * no item is left and stop runs. Every state change goes through setPlaybackState, which copies
 * the state into the playlist, keeps the position ticker running only while playing and sends a
 * local broadcast. The foreground notification is raised by updateNotification and removed only by
 * stop, while audioFocus records whether focus is held so requests and abandons happen once.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the current playlist, one at a time, and tells its clients about it through
 * local broadcasts. Commands arrive as started intents; clients also bind for the state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Preparing lasts from playTrack until onPrepared; only Playing and Paused have a prepared
     * player, which is what isActive checks.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Focused is set only after a request is granted; NoFocusCanDuck means the track plays on at
     * DUCK_VOLUME.
     */
    enum FocusState {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /**
     * Action, broadcast and extra names are one of these prefixes plus a suffix, as ACTION +
     * "PLAY", so clients must build the same strings.
     */
    private static final String ACTION = "com.prirovio.kajianBuyaYahya.audio.action.";
    private static final String BROADCAST = "com.prirovio.kajianBuyaYahya.broadcast.";
    private static final String EXTRA = "com.prirovio.kajianBuyaYahya.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every updateNotification call reuses this id, so it replaces the one notification rather
     * than adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** getDuckType() value: a "may duck" focus loss lowers the volume. 2 pauses instead. */
    private static final int DUCK_LOWER = 1;
    /**
     * Used for both channels while ducked; a focus gain sets the volume back to 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Static, so a playlist manager can hand over a list while no service runs. Written from the
     * manager's worker thread.
     */
    private static volatile Playlist playlist;

    /**
     * Null before the first track and after releasePlayer; the getters touch it only while
     * isActive.
     */
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;
    /**
     * Decides whether requestFocus and abandonFocus call the AudioManager at all.
     */
    FocusState audioFocus = FocusState.NoFocusNoDuck;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The playlist index of the loaded track, -1 before the first one. */
    int currentTrackIndex = -1;
    /** The PLAYER_TYPE of the last PLAY, sent back with every state change. */
    int playerType;
    /** The track a PLAY naming none starts. */
    int startIndex;

    /**
     * Not reset by stop, so getTitle and the same-track check in play still see the last track.
     */
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    /**
     * Start position in ms for the track being prepared; startPlayback applies it once and sets it
     * back to 0.
     */
    private int seekOnPrepare;
    /**
     * Set when a transient focus loss pauses a playing track, so the next gain resumes it; a user
     * pause or stop clears it.
     */
    private boolean resumeOnGain;
    /** Set by setPlayOnLoad: the next track of the playlist that the cache downloads is played. */
    private boolean playOnLoad;
    private AudioFocusRequest focusRequest;
    /**
     * Bound to the main looper, so the ticker and its position broadcasts always run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Reports the position once a second while playing. */
    private final Runnable ticker = new Runnable() {

        @Override
        public void run() {
            // The uri goes out as the FILE extra so clients can tell which track the position
            // belongs to.
            onProgress(currentItem.uri, getPosition());
            // setPlaybackState removes this callback on every change and posts it again only for
            // Playing, so at most one chain runs.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Plays a downloaded track of the playlist, from the cached file, when setPlayOnLoad asked for it.
     */
    private final BroadcastReceiver downloadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A negative index, as when no playlist is held, plays nothing even with playOnLoad
            // set.
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra(EXTRA + "FROM_URI")) : -1;
            if (playOnLoad && index >= 0)
                playTrack(index, 0);
        }
    };

    /**
     * Pauses on a focus loss, and resumes when a transient loss ends. A "may duck" loss only
     * lowers the volume unless getDuckType() asks to pause.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the helper is built in onCreate, once the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Android O and later: the listener travels inside the request from getAudioFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Before Android O: this helper registers itself as the listener for the music stream.
         */
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Restores full volume after ducking, then resumes only a track that a transient loss
            // paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = FocusState.Focused;
                if (player != null)
                    player.setVolume(1f, 1f);
                if (resumeOnGain) {
                    resumeOnGain = false;
                    // playIfPaused only checks isPaused, so no intent is needed.
                    playIfPaused(null);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && getDuckType() == DUCK_LOWER) {
                audioFocus = FocusState.NoFocusCanDuck;
                if (player != null)
                    player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else {
                audioFocus = FocusState.NoFocusNoDuck;
                // Computed before pause changes the state; only a transient loss that interrupts a
                // playing track is resumed later, a permanent AUDIOFOCUS_LOSS never.
                resumeOnGain = isPlaying() && focusChange != AudioManager.AUDIOFOCUS_LOSS;
                // False keeps resumeOnGain and does not abandon focus, so the gain that ends a
                // transient loss still reaches this helper.
                pause(false);
            }
        }
    }

    /**
     * A newer build of the list being played (same id, no current track yet) keeps the track the
     * service is on, so the next track and the screens' current row stay right.
     */
    public static void setPlaylist(Playlist newPlaylist) {
        // Read once into a local, since another thread may replace the volatile field between the
        // checks.
        Playlist old = playlist;
        if (old != null && newPlaylist != null && old.isSameAs(newPlaylist) && newPlaylist.getCurrentIndex() == -1) {
            // The new build looks up the uri the old list was on, so if that track moved from
            // index 3 to 4 the new list's current index becomes 4.
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(old.getUri(old.getCurrentIndex())));
            // Carries over whether the list is in use, which setPlaybackState otherwise only
            // writes on the next state change.
            newPlaylist.playerState = old.playerState;
        }
        playlist = newPlaylist;
    }

    /**
     * Takes a newer build of the held list (isSameAs), or any list when none is held. Another
     * screen's list stays.
     */
    public static void updatePlaylist(Playlist newPlaylist) {
        if (playlist == null || playlist.isSameAs(newPlaylist))
            setPlaylist(newPlaylist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * 1 plays single clips, which stop at their end; 0 goes on through the playlist.
     */
    int getMode() {
        // Always 0 here, so onCompletion always goes on through the playlist.
        return 0;
    }

    /**
     * What a "may duck" focus loss does: DUCK_LOWER lowers the volume, 2 pauses.
     */
    int getDuckType() {
        // Always DUCK_LOWER here, so a may-duck loss always lowers the volume.
        return DUCK_LOWER;
    }

    /**
     * Nothing waits for a playlist to load: every caller sends PLAY right after handing over its
     * list.
     */
    public void setAutoStart(boolean autoStart) {
    }

    /**
     * True plays the next track of the playlist that the cache reports downloaded; any track that
     * starts first clears it.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while no playlist is held; the mode lives on the playlist, so each list keeps
        // its own.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while a track is prepared (playing or paused), so its position and duration are known.
     */
    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    /**
     * True while playing a stream item rather than a bundled or local file.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem.isStreaming();
    }

    /**
     * Never null: AudioItem.empty() until the first track is loaded.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        // An untitled item shows its uri, so the notification and now-playing text are not left
        // blank.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /**
     * The loaded track's title, "" once stopped, or the message of the last error.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, -1 when no track is prepared. */
    public int getPosition() {
        // player is non-null whenever isActive holds, so the check also guards the call.
        return isActive() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown, as for a live stream. */
    public int getDuration() {
        int duration = isActive() ? player.getDuration() : -1;
        // A live stream reports 0 or less; 0 becomes -1, while 185000 stays 185000 (3:05).
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        // Does nothing while preparing or stopped, or when the player lacks SEEK_TO.
        if (isActive() && player.hasCapability(AudioPlayer.MediaCapability.SEEK_TO))
            player.seekTo(position);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built first, because getAudioFocusRequest hands this helper to the request as its
        // listener.
        audioFocusHelper = new AudioFocusHelper();
        // Channels exist only from Android O; before that NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The cache announces each finished download with this action; downloadedReceiver acts on
        // it only while playOnLoad is set.
        IntentFilter filter = new IntentFilter("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADED");
        // With DEFAULT on the filter, a broadcast carrying that category still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadedReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Removed first so no tick asks a released player for its position.
        handler.removeCallbacks(ticker);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadedReceiver);
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    /**
     * START only binds, so it needs no branch here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions, and a null intent, fall through without any effect.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getNextAction().equals(action) || getSkipAction().equals(action))
                skip();
            else if (getPrevAction().equals(action))
                previous();
            else if (getRewindAction().equals(action))
                rewind();
            else if ((ACTION + "URL").equals(action))
                playUrl(intent);
            else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
                pauseIfPlaying();
            else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
                playIfPaused(intent);
        }
        // Not sticky: a killed service is not restarted on its own, so playback never resumes by
        // itself.
        return START_NOT_STICKY;
    }

    /**
     * Plays track TRACK_INDEX from SEEK_TO ms. When that track is already loaded it carries on, and
     * a paused one resumes where it was. With no index, or -1 as after the end of the list, it
     * starts at startIndex.
     */
    void play(Intent intent) {
        // A download-and-play intent names its list; while another one is held, the list its
        // screen's manager holds is taken.
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // The search runs only when PLAYLIST_ID names a list other than the one held.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Both managers' lists are checked; if both match, the later one wins because
            // setPlaylist runs for each.
            for (Playlist held : new Playlist[] {Audio281642_PlaylistManager.getCurrentPlaylist(), Podcast30936_PlaylistManager.getCurrentPlaylist()}) {
                if (held != null && id.equals(held.id))
                    setPlaylist(held);
            }
        }
        // Without a PLAYER_TYPE extra the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // Any negative index, not just -1, is replaced.
        if (index < 0)
            index = startIndex;
        // Same item and still prepared: a playing track goes on untouched, a paused one resumes
        // where it was, and SEEK_TO is ignored.
        if (isActive() && playlist != null && currentItem.isSameAs(playlist.getItem(index)))
            playIfPaused(intent);
        else
            playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
    }

    /**
     * The URL action plays the playlist track whose uri is the intent's data.
     */
    void playUrl(Intent intent) {
        if (playlist != null)
            playTrack(playlist.indexOf(intent.getDataString()), 0);
    }

    /**
     * A paused player is still prepared, so resuming takes the steps of onPrepared.
     */
    void playIfPaused(Intent intent) {
        // Only Paused resumes; Playing, Preparing and Stopped are left as they are.
        if (isPaused())
            onPrepared(player);
    }

    /**
     * A user's pause also gives up audio focus (abandonFocus true); a pause for a focus loss keeps
     * the listener so the track can resume.
     */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            player.pause();
            // The resume point is reported at once rather than at the next tick.
            onProgress(currentItem.uri, getPosition());
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTitle());
        }
        // Runs even when nothing was playing.
        if (abandonFocus) {
            resumeOnGain = false;
            abandonFocus();
        }
    }

    /**
     * pause() only ever acts on a playing track.
     */
    void pauseIfPlaying() {
        pause(true);
    }

    void stop() {
        // The player is released before the Stopped broadcast; stopForeground(true) removes the
        // notification, and stopSelf ends the started service once no client stays bound.
        releasePlayer();
        resumeOnGain = false;
        abandonFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    void skip() {
        if (playlist != null) {
            // Whatever advance makes current is played, and a list with no current track ends in
            // stop via playTrack.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex(), 0);
        }
    }

    private void previous() {
        if (playlist != null) {
            // playTrack then plays the track this makes current, or stops when there is no item.
            playlist.playPrevious();
            playTrack(playlist.getCurrentIndex(), 0);
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Loads a track and prepares it asynchronously; onPrepared starts it. An index with no item
     * stops playback. Asset items are read from the playlist's folder.
     */
    private void playTrack(int index, int seekTo) {
        // getItem is asked only when a playlist is held; a null item also covers a missing
        // playlist.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The old player goes before the new one is built, so two players never play at once.
        releasePlayer();
        // Any track that starts cancels a pending play-on-download.
        playOnLoad = false;
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        // Taken after currentItem changes, so setSource broadcasts the new title.
        nowPlayingText = getTitle();
        seekOnPrepare = seekTo;
        player = new AudioPlayer();
        // Holds a partial wake lock while playing so the CPU runs with the screen off; this needs
        // the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        // Clients get Preparing with the new currentItem before the source is set.
        setPlaybackState(PlaybackState.Preparing);
        setSource(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "lectures" and uri "a.mp3" the asset "lectures/a.mp3" is opened;
                // with no folder the uri is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                // Bundled assets share one packed file, so the player gets the descriptor with the
                // start offset and length of this one.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A file the cache holds for this uri is played from disk.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Only a path that the map marks cached and that still exists on disk is used;
                // otherwise the uri is streamed.
                String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
                player.setDataSource(path != null && new File(path).exists() ? path : item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, as setDataSource can throw IllegalArgumentException
            // or IllegalStateException; every such failure stops and sends ERROR.
            fail(e.getMessage());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops, then reports the error. Its message becomes the now-playing text.
     */
    private void fail(String detail) {
        // stop comes first because its onPlaybackStopped clears nowPlayingText, which the next
        // line then fills with the error.
        stop();
        nowPlayingText = getString(R.string.error_message, detail);
        onPlaybackError();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached from prepareAsync and from playIfPaused, so a resume also refreshes the
        // notification and asks for focus.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    void startPlayback() {
        // Focus is asked for before start, but the track starts even when the request is refused.
        requestFocus();
        // A resume finds seekOnPrepare at 0 and does not seek.
        if (seekOnPrepare > 0 && player.hasCapability(AudioPlayer.MediaCapability.SEEK_TO))
            player.seekTo(seekOnPrepare);
        seekOnPrepare = 0;
        player.start();
    }

    /**
     * Goes on as the playlist's repeat and shuffle modes say. At the end of the list advance
     * leaves no current track, and playTrack then stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With getMode() at 0, only a missing playlist stops here.
        if (getMode() == 1 || playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        playTrack(playlist.getCurrentIndex(), 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The two codes become the detail text; what 1 with extra 2 gives "1/2".
        fail(what + "/" + extra);
        // True marks the error handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
            onBufferingStart();
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
            onBufferingEnd();
        return false;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist records whether it is in use, so another screen leaves it alone.
        if (playlist != null)
            playlist.playerState = state;
        // The ticker is cleared on every change and restarted only for Playing, with its first
        // tick after one second.
        handler.removeCallbacks(ticker);
        if (state == PlaybackState.Playing)
            handler.postDelayed(ticker, 1000L);
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        send(intent);
    }

    /**
     * The ongoing notification; the service stays in the foreground while it shows.
     */
    void updateNotification(String text) {
        // startForeground with the same NOTIFICATION_ID replaces the shown notification, so each
        // call only changes its text.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Tells clients the track that is loading now.
     */
    protected void setSource(String source) {
        // Sent before prepareAsync, so clients can mark the new row while it is still loading.
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    protected void onProgress(String source, long progress) {
        // The position is narrowed to int ms, which holds up to about 24.8 days.
        send(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", (int) progress)
                .putExtra(EXTRA + "FILE", source));
    }

    /**
     * An empty now-playing text makes clients show that no track is playing.
     */
    protected void onPlaybackStopped() {
        nowPlayingText = "";
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    protected void onPlaybackError() {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", nowPlayingText));
    }

    protected void onBufferingStart() {
        // The buffering text replaces the title until BUFFERING_END puts it back.
        updateNotification(getString(R.string.buffering));
    }

    protected void onBufferingEnd() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, as abandoning must pass the request instance that was granted.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // AUDIOFOCUS_GAIN asks for focus with no set end, as for music.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // Skipped while Focused, so a resume does not ask again; a refused request leaves
        // audioFocus unchanged.
        if (audioFocus != FocusState.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)))
            audioFocus = FocusState.Focused;
    }

    void abandonFocus() {
        // Acts only while Focused, so a second call, or one after a focus loss, sends nothing to
        // the AudioManager.
        if (audioFocus == FocusState.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus()))
            audioFocus = FocusState.NoFocusNoDuck;
    }
}
