/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download and delete it. onStart takes the playlist from Podcast30936_PlaylistManager, binds an
 * AudioService and an AudioCacheService, and registers three local broadcast receivers. onStop
 * releases all of them, so the service fields are null whenever the activity is stopped. loadTrack
 * fills the screen for trackIndex, while the ServiceConnection callbacks and the receivers keep
 * the play/pause buttons, seek bar, status text and menus in step with what the services report.
 * Play requests go out as intents carrying the track index, player type 2 and the seek bar
 * position, and positions are stored per URI in the cache service so a track reopens where it was
 * left.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

// ============================================================================
// Podcast30936_Episode — Podcast Episode Detail Activity
// ============================================================================

public class Podcast30936_Episode extends AndromoActivity {
    /**
     * Position of the podcast activity in the parent class name array. onCreate looks it up once;
     * it stays -1 until then, or when no entry matches. loadTrack passes it to
     * ColorUtils.getThemeColor.
     */
    int parentClassIndex = -1;
    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = true;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheBound turns true when the cache connection arrives. cacheStarted is set as soon as
     * onStart sends the start and bind requests, so a second onStart before the callback does not
     * bind again. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private TextView statusText;
    private int toolbarColor;
    private int tintColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Playlist position of the episode on screen, or -1 when none is shown. It is saved under
     * "Track" across recreation. It is compared with the service's currentTrackIndex to decide
     * whether a service update concerns this screen.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private AudioService audioService;
    /**
     * Static and shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * audioBound is true once onServiceConnected has a live service. audioBinding marks a bind
     * request still in flight. Together they stop onStart and startAndBind from binding the same
     * connection twice.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Visibility the blink runnable applies next to the current-time text.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private View controlsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private BlinkController blinkController;
    /**
     * Main-thread handler made in the constructor. After a deletion it posts the delayed status
     * restore.
     */
    private final Handler handler;
    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu is first
     * built, which is why every visibility update checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Mode the play button and context entry 15 use. It stays STREAM until onStart reads the
     * user's preference.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private ProgressBar downloadProgress;
    /**
     * Posted on the seek bar. It loops once a second while playing; see its body in the
     * constructor.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Every listener, connection and runnable is built here, before onCreate, so onStart can bind
     * with them at once. The tint starts as a fixed default color that setToolbarColor later
     * replaces.
     */
    public Podcast30936_Episode() {
        this.tintColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a LocalBinder holding a reference to the service. If that
                // reference is empty, audioBound stays false and nothing else happens.
                Podcast30936_Episode.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                if (Podcast30936_Episode.this.audioService == null) {
                    return;
                }
                Podcast30936_Episode.this.audioBound = true;
                // The seek bar is refreshed first, so it shows the service's position if the
                // service is playing this track, before the playlists are reconciled.
                Podcast30936_Episode.this.updateSeekBar();
                if (Podcast30936_Episode.this.playlist != null) {
                    final Playlist playlist = Podcast30936_Episode.this.audioService.getPlaylist();
                    // Reconciles this screen's playlist with the service's. A service with no
                    // playlist, or an empty one, takes ours. The same playlist means we adopt the
                    // service's instance, so the current index and state come from one object. A
                    // different playlist is replaced only when it is not Preparing, Playing or
                    // Paused, so other playback continues.
                    if (playlist == null || playlist.size() == 0) {
                        Podcast30936_Episode.this.audioService.setPlaylist(Podcast30936_Episode.this.playlist);
                        Podcast30936_Episode.this.audioService.playerType = 2;
                    }
                    else if (Podcast30936_Episode.this.playlist.isSameAs(playlist)) {
                        Podcast30936_Episode.this.playlist = playlist;
                    }
                    else if (playlist.playerState != AudioService.PlaybackState.Preparing && playlist.playerState != AudioService.PlaybackState.Playing && playlist.playerState != AudioService.PlaybackState.Paused) {
                        Podcast30936_Episode.this.audioService.setPlaylist(Podcast30936_Episode.this.playlist);
                        Podcast30936_Episode.this.audioService.playerType = 2;
                    }
                    // The go-to-current-track item depends on the service, so the options menu is
                    // rebuilt now that it is bound.
                    Podcast30936_Episode.this.supportInvalidateOptionsMenu();
                    // When the service is paused on the very track shown, the blink is stopped,
                    // matching updatePlaybackState's handling of Paused.
                    if (Podcast30936_Episode.this.audioService != null && Podcast30936_Episode.this.playlist.getCurrentIndex() == Podcast30936_Episode.this.trackIndex && Podcast30936_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        final AudioItem currentItem = Podcast30936_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast30936_Episode.this.audioService.getCurrentItem())) {
                            Podcast30936_Episode.this.stopBlink();
                        }
                    }
                    return;
                }
                // With no playlist of our own yet, the screen follows the service, but only when
                // it holds a podcast playlist (player type 2) for this screen's class. That class
                // is matched by its exact name, or by the name containing classNameFragment. The
                // playlist's current track is then loaded.
                final Playlist playlist2 = Podcast30936_Episode.this.audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() > 0 && Podcast30936_Episode.this.audioService.getPlayerType() == 2) {
                    final String name = Podcast30936_Episode.this.getClass().getName();
                    if (name.equals(playlist2.className) || name.contains(playlist2.classNameFragment)) {
                        Podcast30936_Episode.this.playlist = playlist2;
                        Podcast30936_Episode.this.loadTrack(Podcast30936_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Called only if the service goes away unexpectedly; on a normal unbind, onStop
                // clears the same fields itself.
                Podcast30936_Episode.this.audioBound = false;
                Podcast30936_Episode.this.audioService = null;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // cacheBound is set even when the reference is empty, so onStop still unbinds.
                Podcast30936_Episode.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                Podcast30936_Episode.this.cacheBound = true;
                if (Podcast30936_Episode.this.cacheService != null) {
                    // onStart runs the same pair of calls when the cache service is already bound.
                    // The LOADED broadcast is later matched against either of these file names.
                    Podcast30936_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
                    Podcast30936_Episode.this.cacheService.mergeAndDelete("Podcast30936_cache.dat");
                    if (Podcast30936_Episode.this.playlist != null) {
                        final AudioItem item = Podcast30936_Episode.this.playlist.getItem(Podcast30936_Episode.this.trackIndex);
                        if (item != null) {
                            // Shows the cache state of the displayed episode. Its saved position
                            // is restored only when the audio service is not on this track,
                            // because otherwise updateSeekBar sets the bar from live playback.
                            Podcast30936_Episode.this.updateStatus(item.uri);
                            if (Podcast30936_Episode.this.audioService == null || (!Podcast30936_Episode.this.playlist.isSameAs(Podcast30936_Episode.this.audioService.getPlaylist()) || Podcast30936_Episode.this.audioService.currentTrackIndex != Podcast30936_Episode.this.trackIndex)) {
                                Podcast30936_Episode.this.showSavedPosition(item.uri);
                            }
                        }
                        // The download, cancel and delete items need the cache service, so they
                        // are refreshed now.
                        Podcast30936_Episode.this.updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast30936_Episode.this.cacheBound = false;
                Podcast30936_Episode.this.cacheService = null;
            }
        };
        this.handler = new Handler();
        // Toggles the current-time text on and off while playback is paused
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Until setCurrentTime has looked up the time view, a run does nothing and
                // blinkVisible keeps its value.
                if (Podcast30936_Episode.this.currentTimeText != null) {
                    // INVISIBLE keeps the text's space
                    // in the layout while it blinks. blinkVisible flips on every run.
                    Podcast30936_Episode.this.currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Podcast30936_Episode.this.blinkVisible = !Podcast30936_Episode.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar once a second while playing
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Runs only while the service is playing or paused. The UI changes only when the
                // service holds this playlist and this track, so playback of another episode never
                // moves this bar.
                if (Podcast30936_Episode.this.seekBar != null && Podcast30936_Episode.this.audioService != null && (Podcast30936_Episode.this.audioService.isPlaying() || Podcast30936_Episode.this.audioService.isPaused())) {
                    if ((Podcast30936_Episode.this.playlist != null && Podcast30936_Episode.this.playlist.isSameAs(Podcast30936_Episode.this.audioService.getPlaylist())) && Podcast30936_Episode.this.audioService.currentTrackIndex == Podcast30936_Episode.this.trackIndex) {
                        final int position = Podcast30936_Episode.this.audioService.getPosition();
                        // A position of 0 or below shows "0:00" with an empty bar.
                        if (position > 0) {
                            Podcast30936_Episode.this.seekBar.setProgress(position);
                            Podcast30936_Episode.this.setCurrentTime(FormatUtils.formatTime(position));
                        }
                        else {
                            Podcast30936_Episode.this.seekBar.setProgress(0);
                            Podcast30936_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // Reposts itself every 1000 ms only while playing. A pause therefore gets one
                    // last refresh and ends the loop; updateSeekBar starts it again.
                    if (Podcast30936_Episode.this.audioService.isPlaying()) {
                        Podcast30936_Episode.this.seekBar.postDelayed(Podcast30936_Episode.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Looks up the seek bar lazily. onStop clears the field, so the bar is found again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache's state for uri unless that state is NONE, in which case fallback is
     * returned. With no cache service, fallback is always returned. For example, a DOWNLOADED file
     * shows DOWNLOADED while it plays, but a file not in the cache shows the fallback PLAYING.
     */
    private CacheItem.CacheState getStatusOrDefault(final String uri, final CacheItem.CacheState fallback) {
        CacheItem.CacheState status;
        if (this.cacheService != null) {
            status = this.cacheService.getState(uri);
        }
        else {
            status = CacheItem.CacheState.NONE;
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return fallback;
    }

    private void setToolbarColor(int parsedColor) {
        // -1 means no color was given, so the primary color of the toolbar theme becomes the tint.
        // If the theme attribute does not resolve, the previous tint stays.
        if (parsedColor == -1) {
            final int resolveAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveAttribute != 0) {
                parsedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resolveAttribute));
                this.tintColor = parsedColor;
            }
        }
        else {
            this.tintColor = parsedColor;
        }
        // The play and pause icons are recolored with SRC_IN, which keeps each icon's shape but
        // paints it in the tint. The current time, status, total time, track and date texts take
        // the same color.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.status_text);
        if (textView2 != null) {
            textView2.setTextColor(this.tintColor);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.tintColor);
        }
        final TextView textView4 = (TextView) this.findViewById(R.id.track_text);
        if (textView4 != null) {
            textView4.setTextColor(this.tintColor);
        }
        final TextView textView5 = (TextView) this.findViewById(R.id.date_text);
        if (textView5 != null) {
            textView5.setTextColor(this.tintColor);
        }
    }

    /**
     * The PLAY intent is always delivered through startService. A bind is added only when not yet
     * bound; when already bound, the seek bar is refreshed directly instead.
     */
    private void startAndBind(final Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.audioBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updateSeekBar();
        }
    }

    /**
     * The context menu is rebuilt each time it opens, and an id already present is not added a
     * second time.
     */
    private static void addMenuItem(final ContextMenu contextMenu, final int id, final int titleId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY show no text; every other state shows its own string from getString.
     */
    private void setStatusText(final CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText(cacheState.getString(this));
            }
        }
    }

    /**
     * The bar stays visible while progress is below max and disappears once they are equal. For
     * example, 40 of 100 shows it, while 100 of 100 or 0 of 0 hides it.
     */
    private void setDownloadProgress(final int progress, final int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a playback state that the service broadcast for this track. Playing refreshes the
     * seek bar, which restarts the progress loop. Paused stops the blink controller, and Stopped
     * zeroes the bar. Preparing shows the buffering text only for a downloadable item not yet in
     * the cache.
     */
    private void updatePlaybackState(final AudioService.PlaybackState state) {
        this.setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.startBlink();
            this.setStatusText(this.getStatusOrDefault(this.getCurrentFile(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            this.stopBlink();
            this.setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.startBlink();
            this.setStatusText(this.getStatusOrDefault(this.getCurrentFile(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            this.startBlink();
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.isAvailable(item.uri))) {
                    this.setStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Records a cache state for uri. When the audio service is bound, its current position is
     * stored with the state; otherwise, or when it reports -1, only the state changes. Nothing
     * happens without a uri, a cache service and a playlist.
     */
    private void updateCacheState(final String uri, final CacheItem.CacheState state) {
        if (uri != null && this.cacheService != null && this.playlist != null) {
            int position;
            if (this.audioService != null) {
                position = this.audioService.getPosition();
            }
            else {
                position = -1;
            }
            if (position != -1) {
                this.cacheService.setProgressAndState(uri, position, state);
            }
            else {
                this.cacheService.setState(uri, state);
            }
        }
    }

    /**
     * Starts the shown track. Local or offline items play at once. Otherwise the item must allow
     * streaming and be downloadable, and the cache service must be bound. A cached copy then
     * plays, STREAM mode streams, and any other mode starts a download if canDownload allows it.
     * Items that fail these tests are left alone.
     */
    private void playTrack(final PlayerMode playerMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The service receives this playlist and is told to play once loaded, all before any
            // intent is sent, so the TRACK_INDEX extra refers to our list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlayOnLoad(true);
            }
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isOffline()) {
                    final Intent intent = new Intent("com.prirovio.kajianBuyaYahya.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, and that position is stored as
                    // the item's progress so a later start resumes there.
                    final int seekPosition = this.getSeekPosition();
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.SEEK_TO", seekPosition);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, seekPosition);
                    }
                    this.setStatusText(CacheItem.CacheState.PLAYING);
                    this.startAndBind(intent);
                    return;
                }
                if (!item.isStreamDisabled() && item.isDownloadable()) {
                    if (this.cacheService != null) {
                        if (this.cacheService.isAvailable(item.uri)) {
                            final Intent intent2 = new Intent("com.prirovio.kajianBuyaYahya.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", this.trackIndex);
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 2);
                            final int seekPosition2 = this.getSeekPosition();
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.SEEK_TO", seekPosition2);
                            this.cacheService.setProgress(item.uri, seekPosition2);
                            CacheItem.CacheState cacheState2;
                            // Shows STREAMING when the service is already streaming this file, and
                            // PLAYING otherwise.
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                cacheState2 = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                cacheState2 = CacheItem.CacheState.PLAYING;
                            }
                            this.setStatusText(cacheState2);
                            this.startAndBind(intent2);
                            return;
                        }
                        // STREAM mode plays straight from the network while the file is not
                        // cached.
                        if (playerMode == PlayerMode.STREAM) {
                            final Intent intent3 = new Intent("com.prirovio.kajianBuyaYahya.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent3.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", this.trackIndex);
                            intent3.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 2);
                            final int seekPosition3 = this.getSeekPosition();
                            intent3.putExtra("com.prirovio.kajianBuyaYahya.extra.SEEK_TO", seekPosition3);
                            this.cacheService.setProgress(item.uri, seekPosition3);
                            CacheItem.CacheState cacheState3;
                            // Here the choice runs the other way: STREAMING for a fresh start,
                            // PLAYING when the service already streams this file.
                            if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                                cacheState3 = CacheItem.CacheState.PLAYING;
                            }
                            else {
                                cacheState3 = CacheItem.CacheState.STREAMING;
                            }
                            this.setStatusText(cacheState3);
                            this.startAndBind(intent3);
                        }
                        else if (this.canDownload(item.uri)) {
                            final String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // Without storage available, no download is attempted and a toast
                                // explains why.
                                if (NetworkPolicy.isStorageAvailable()) {
                                    this.cacheService.setProgress(item.uri, this.getSeekPosition());
                                    if (!this.cacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Items that are not local cannot be played or downloaded until the cache
                        // service is bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * playing is true while this track plays. The whole button area then pauses on tap and otherwise
     * plays, matching the visible icon.
     */
    private void setPlayPauseVisibility(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            this.controlsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refuses a new download while the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
     * whenever no cache service is bound. Any other state, such as NONE, CANCELLED or ERROR,
     * allows one.
     */
    private boolean canDownload(final String uri) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = this.cacheService.getState(uri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows the track at the given index. An index with no item leaves the screen and trackIndex
     * unchanged.
     */
    private void loadTrack(final int index) {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                // trackIndex changes only after getItem has confirmed the index, so every helper
                // called below reads this same item.
                this.trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String pubDate = "";
                // A date that DateParser can read becomes a relative span at minute resolution,
                // with abbreviated months and units. An unreadable date is shown as given, and a
                // missing one hides the date line.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    final Date parse = DateParser.parse(item.pubDate);
                    final Date now = new Date();
                    if (parse != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(parse.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        pubDate = item.pubDate;
                    }
                }
                final TextView textView = (TextView) this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                final TextView textView2 = (TextView) this.findViewById(R.id.track_text);
                // Shown as position of total, counting from one. Index 0 in a playlist of 12 gives
                // 1 and 12 to x_of_y.
                if (this.trackIndex != -1 && this.playlist != null) {
                    final String string = this.getString(R.string.x_of_y, new Object[] { this.trackIndex + 1, this.playlist.size() });
                    if (textView2 != null) {
                        textView2.setText(string);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
                final TextView textView3 = (TextView) this.findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (textView3 != null) {
                        textView3.setText(pubDate);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
                final TextView textView4 = (TextView) this.findViewById(R.id.description_text);
                if (textView4 != null) {
                    // A null description shows the no_description string instead.
                    if (description != null) {
                        textView4.setText(description);
                    }
                    else {
                        textView4.setText(this.getString(R.string.no_description));
                    }
                }
                final TextView textView5 = (TextView) this.findViewById(R.id.artist_heading);
                final View viewById = this.findViewById(R.id.artist_line);
                final TextView textView6 = (TextView) this.findViewById(R.id.artist_text);
                final String empty = "";
                if (empty.length() > 0) {
                    if (textView5 != null) {
                        textView5.setVisibility(View.VISIBLE);
                    }
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(empty);
                        textView6.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                // The status comes first. The download bar is then hidden unless this file is
                // DOWNLOADING, so leftover progress from another episode disappears.
                this.updateStatus(item.uri);
                if (this.getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }
                this.showSavedPosition(item.uri);
                // The bar's max is the item's duration times 1000, so 90 becomes 90000. With no
                // duration, the previous max and total time remain. updateSeekBar replaces the max
                // with the service's duration when the service plays this track.
                if (item.duration > 0) {
                    this.setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // These calls check the menu items and the controls against the audio service for
                // the new trackIndex.
                this.updateGotoItem();
                this.updateMenuItems();
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ColorUtils.getThemeColor(this, this.parentClassIndex)).append(")");
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isDownloading(final String uri) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = this.cacheService.getState(uri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrackIndex() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Both states count as a download the user may cancel.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheItem.CacheState status = this.cacheService.getState(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only when the service holds this playlist and sits on the shown track; this is the
     * strictest of the three playlist checks.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * A null or empty uri never matches, so broadcasts are ignored while no track is shown and
     * getCurrentFile returns "".
     */
    private boolean isCurrentFile(final String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFile());
    }

    /**
     * NONE stands in when no cache service is bound.
     */
    private CacheItem.CacheState getCacheStatus(final String uri) {
        if (this.cacheService != null) {
            return this.cacheService.getState(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only on the shown track. The cache entry is marked PAUSED before the PAUSE intent goes
     * out.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setState(this.getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            this.startService(new Intent("com.prirovio.kajianBuyaYahya.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * The uri of the shown item, used as the cache key throughout; "" when no playlist or track is
     * set.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateStatus(final String uri) {
        if (this.cacheService != null) {
            this.setStatusText(this.cacheService.getState(uri));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A stored position is applied only when positive; 0 or no entry leaves the bar as it was.
     */
    private void showSavedPosition(final String uri) {
        if (this.cacheService != null) {
            final int progress = this.cacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    /**
     * Shown when the service holds this playlist but the playlist's current track is a different
     * one. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            final boolean shouldShow = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrackIndex();
            if (visible != shouldShow) {
                this.gotoTrackItem.setVisible(shouldShow);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * changed records whether any item changed, so the menu is invalidated at most once per call.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            // Download appears only for a downloadable file not in the cache that canDownload
            // allows. Cancel appears only while the file is DOWNLOADING, and delete only once it
            // is cached.
            final String currentFile = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            // True when the item is downloadable and not yet in the cache.
            final boolean notCached = item != null && item.isDownloadable() && !this.cacheService.isAvailable(currentFile);
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                final boolean showDownload = notCached && this.canDownload(currentFile);
                if (visible != showDownload) {
                    this.downloadItem.setVisible(showDownload);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible2 = this.cancelDownloadItem.isVisible();
                final boolean showCancel = notCached && this.isDownloading(currentFile);
                if (visible2 != showCancel) {
                    this.cancelDownloadItem.setVisible(showCancel);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible3 = this.deleteItem.isVisible();
                final boolean available = item != null && item.isDownloadable() && this.cacheService.isAvailable(this.getCurrentFile());
                if (visible3 != available) {
                    this.deleteItem.setVisible(available);
                    changed = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist, every cache-related item is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Handles each state the same way as updatePlaybackState, but reads the state from the bound
     * service instead of a broadcast. Does nothing while unbound. Play/pause visibility follows
     * isPlaying alone.
     */
    private void syncPlaybackState() {
        if (this.audioService == null) {
            return;
        }
        this.setPlayPauseVisibility(this.audioService.isPlaying());
        final AudioService.PlaybackState state = this.audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.startBlink();
            this.setStatusText(this.getStatusOrDefault(this.getCurrentFile(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            this.stopBlink();
            this.setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.startBlink();
            this.setStatusText(this.getStatusOrDefault(this.getCurrentFile(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            this.startBlink();
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable() && (this.cacheService == null || !this.cacheService.isAvailable(item.uri))) {
                    this.setStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Empties the bar and sets the text to "0:00"; used on Stopped and when the service reports a
     * state for another item.
     */
    private void resetProgress() {
        if (this.getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks the bar up again on every call. When the service is active on this track, its duration
     * and position drive the bar and labels, and the one-second updater is posted if it is
     * playing. Otherwise the cache's saved position for the shown item is used.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean onThisTrack = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isActive() && onThisTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                final int position = this.audioService.getPosition();
                String formatTime;
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    formatTime = FormatUtils.formatTime(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    formatTime = "0:00";
                }
                this.setCurrentTime(formatTime);
                final int duration = this.audioService.getDuration();
                String formatDuration;
                // A duration of 0 or below shows "0:00" as the total.
                if (duration > 0) {
                    formatDuration = FormatUtils.formatTime(duration);
                }
                else {
                    formatDuration = "0:00";
                }
                this.setTotalTime(formatDuration);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                // Not on this track: the saved progress of the shown item is shown, or an empty
                // bar when nothing is stored or the cache is unbound.
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                if (this.cacheService != null && item != null) {
                    final int progress = this.cacheService.getProgress(item.uri);
                    String formatTime2;
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        formatTime2 = FormatUtils.formatTime(progress);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        formatTime2 = "0:00";
                    }
                    this.setCurrentTime(formatTime2);
                }
                else {
                    this.seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Only changes made by the user (fromUser true) act;
            // setProgress calls from this class are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // The service is sought only when it plays this track. The label and stored
                    // progress update either way, so the next play starts from the dragged
                    // position.
                    if (fromUser && Podcast30936_Episode.this.audioService != null) {
                        if ((Podcast30936_Episode.this.playlist != null && Podcast30936_Episode.this.playlist.isSameAs(Podcast30936_Episode.this.audioService.getPlaylist())) && Podcast30936_Episode.this.audioService.currentTrackIndex == Podcast30936_Episode.this.trackIndex) {
                            Podcast30936_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast30936_Episode.this.setCurrentTime(FormatUtils.formatTime(progress));
                        if (Podcast30936_Episode.this.cacheService != null) {
                            Podcast30936_Episode.this.cacheService.setProgress(Podcast30936_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing and it is on this track.
            this.setPlayPauseVisibility(this.audioService.isPlaying() && onThisTrack);
        }
    }

    private void stopBlink() {
        if (this.blinkController != null) {
            this.blinkController.stop();
        }
    }

    /**
     * Needs the time view already found by setCurrentTime; the text is made visible as blinking
     * starts.
     */
    private void startBlink() {
        if (this.blinkController != null && this.currentTimeText != null) {
            this.blinkController.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast30936_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Passes this activity and "material" to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast30936_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling runs.
        this.finish();
        super.onBackPressed();
    }

    /**
     * The ids are the context menu entries added in onCreateContextMenu: 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // 15 plays in the preferred mode; 14 streams whatever the preference.
            case 15: {
                this.playTrack(this.playMode);
                break;
            }
            case 14: {
                this.playTrack(PlayerMode.STREAM);
                break;
            }
            // Downloads without autoplay: a direct call when the cache service is bound, otherwise
            // a DOWNLOAD intent that starts the service with AUTOPLAY false.
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFile(), false);
                }
                else {
                    final Intent intent = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // Download and play. A fresh request code keeps this PendingIntent apart
                        // from earlier ones. The intent goes to the cache service as the autoplay
                        // target, either directly or as the AUTOPLAY_INTENT extra.
                        final int nextRequestCode = RequestCodeGenerator.next();
                        final PendingIntent notificationIntent = Podcast30936.createNotificationIntent(this, this.playlist, this.trackIndex, item.title, nextRequestCode);
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(this.getCurrentFile(), false, true, notificationIntent);
                        }
                        else {
                            final Intent intent2 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", this.getCurrentFile());
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", true);
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY_INTENT", notificationIntent);
                            this.startService(intent2);
                        }
                        break;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            }
            case 19: {
                // Deletes through the bound service, or through a DELETE intent when it is not
                // bound.
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFile());
                }
                else {
                    final Intent intent3 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent3);
                }
                return true;
            }
            case 18: {
                // Seeks the service to 0 and clears the saved progress of the playlist's current
                // item. The bar is zeroed only when the service is on the shown track.
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrent()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 17: {
                if (this.isPlaylistActive()) {
                    // Stop is sent only when the service holds this playlist.
                    this.startService(new Intent("com.prirovio.kajianBuyaYahya.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            case 16: {
                if (this.isPlayingCurrent()) {
                    this.pausePlayback();
                }
                return true;
            }
        }
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast30936_activity_title);
        // The episode controls layout is inflated into the stub; if inflation returns nothing, the
        // stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Play, pause and the button area are registered for context menus, so a long press
            // opens the playback menu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.controlsView == null) {
            this.controlsView = this.findViewById(R.id.buttons);
        }
        if (this.controlsView != null) {
            this.registerForContextMenu(this.controlsView);
        }
        // Each entry in the array is prefixed with the package name and a dot, then compared with
        // the full class name. An entry "Podcast30936" under package com.prirovio.kajianBuyaYahya
        // matches.
        if (this.parentClassIndex == -1) {
            // Position of the podcast activity in the parent class list, or -1
            final int[] array = { R.array.activity_000_classes };
            int index = -1;
            for (int i = 0; i <= 0; ++i) {
                final int arrayId = array[i];
                final String[] stringArray = this.getResources().getStringArray(arrayId);
                final String prefix = this.getPackageName() + ".";
                for (int length = stringArray.length, j = 0; j < length; ++j) {
                    if ("com.prirovio.kajianBuyaYahya.Podcast30936".equals(prefix + stringArray[j])) {
                        index = j;
                        break;
                    }
                }
                if (index > 0) {
                    break;
                }
            }
            this.parentClassIndex = index;
        }
        // After recreation, the saved index is restored; getInt gives 0 if the key is absent. The
        // track is shown here only when a playlist is already present; otherwise onStart loads it.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }
        // With a playlist but no index, the index comes from the TRACK_INDEX extra and the
        // playlist is read again from Podcast30936_PlaylistManager.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast30936_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(intExtra);
            }
        }
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks setToolbarColor for the theme's color until onToolbarSwatchReady supplies one.
        this.setToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Entries need both the cache service and a playlist; otherwise the menu holds only its
        // title.
        if (this.cacheService != null && this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean downloadable = item != null && item.isDownloadable();
            // For a downloadable file not yet cached: downloads are offered when allowed, cancel
            // while queued or downloading, stream when no stream, download or playback is under
            // way, and pause or stop when the service is on this track.
            if (downloadable && !this.cacheService.isAvailable(this.getCurrentFile())) {
                if (Podcast30936_Episode.downloadEnabled && this.canDownload(this.getCurrentFile())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentFile())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String currentFile = this.getCurrentFile();
                boolean canStream;
                if (this.cacheService != null) {
                    final CacheItem.CacheState status = this.cacheService.getState(currentFile);
                    // Stream is offered only in states other than STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING and PAUSED, for example NONE or CANCELLED.
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                }
                else {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (this.isPlayingCurrent() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isPlayingCurrent() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (this.audioService == null) {
                if (!this.isPlayingCurrent() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!this.isPlayingCurrent() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (this.isPlayingCurrent() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isPlayingCurrent() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the bar has moved past 0; delete appears whenever a cached copy
            // exists.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.cacheService.isAvailable(this.getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let updateMenuItems and updateGotoItem change visibility later without
        // rebuilding the menu.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // When shareEnabled is true, share stays on the action bar with its own icon; when false,
        // it is removed.
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container as onCreate once the base class reports a
        // delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // Shows a new episode on this screen. The shared playlist replaces ours when there is one,
        // and a TRACK_INDEX of -1 leaves the shown track unchanged.
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast30936_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (intExtra != -1) {
                this.loadTrack(intExtra);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.share: {
                // The share text is the title, then author, source and a parsed date in
                // parentheses joined by ", ", then a space and the uri, all passed to
                // listening_to. For example, title "Ep 5", author "A" and source "B" with no date
                // give "Ep 5 (A, B) " followed by the uri. Dates DateParser cannot read are left
                // out.
                String text = "";
                String shareText = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String trackText = item.title;
                        final String author = item.author;
                        final String source = item.source;
                        final String pubDate = item.pubDate;
                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasSource = source != null && source.length() > 0;
                        final boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasSource || hasDate) {
                            trackText = trackText + " (";
                            if (hasAuthor) {
                                trackText = trackText + author;
                                if (hasSource) {
                                    trackText = trackText + ", " + source;
                                }
                                if (hasDate) {
                                    final Date parse = DateParser.parse(pubDate);
                                    if (parse != null) {
                                        trackText = trackText + ", " + DateUtils.formatDateTime(this, parse.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSource) {
                                trackText = trackText + source;
                                if (hasDate) {
                                    final Date parse2 = DateParser.parse(pubDate);
                                    if (parse2 != null) {
                                        trackText = trackText + ", " + DateUtils.formatDateTime(this, parse2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date parse3 = DateParser.parse(pubDate);
                                if (parse3 != null) {
                                    trackText += DateUtils.formatDateTime(this, parse3.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackText += ")";
                        }
                        shareText = trackText + " ";
                        text = shareText + item.uri;
                    }
                    // With a playlist, the built text is shared, and it stays empty when the index
                    // has no item; without a playlist, the window title is shared.
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                // A plain-text SEND intent goes straight to startActivity, with no chooser around
                // it.
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                this.startActivity(intent);
                return true;
            }
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.prirovio.kajianBuyaYahya.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }
                return true;
            }
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    // Same steps as context entry 18: the service seeks to 0, the current item's
                    // progress is cleared, and the bar is zeroed only when this track is playing.
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrent()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFile());
                }
                else {
                    final Intent intent2 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent2);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            }
            case R.id.download: {
                // Same as context entry 12: downloads without autoplay, through the service or an
                // intent.
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFile(), false);
                }
                else {
                    final Intent intent3 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent3.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", this.getCurrentFile());
                    intent3.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", false);
                    this.startService(intent3);
                }
                return true;
            }
            // Jumps to the playlist's current track. A toast explains when there is none, or when
            // there is no playlist.
            case R.id.goto_current_track: {
                int message;
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                        return true;
                    }
                    message = R.string.no_current_track;
                }
                else {
                    message = R.string.error_no_playlist;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every item each time the menu is prepared, whereas updateGotoItem and
     * updateMenuItems touch only items whose visibility changes. Go-to is shown only when the
     * service holds this playlist and its current index is set and differs from trackIndex.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        // Download items need downloadEnabled, the cache service and a playlist. Here cancel
        // covers QUEUED as well as DOWNLOADING.
        if (Podcast30936_Episode.downloadEnabled && this.cacheService != null && this.playlist != null) {
            final String currentFile = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean notCached = item != null && item.isDownloadable() && !this.cacheService.isAvailable(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(notCached && this.canDownload(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notCached && this.isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isDownloadable() && this.cacheService.isAvailable(this.getCurrentFile()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Restored in onCreate; -1 is saved too when no track is shown.
        bundle.putInt("Track", this.trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is fetched lazily from the shared manager; the saved index, or else the
        // TRACK_INDEX extra, picks the track.
        if (this.playlist == null) {
            this.playlist = Podcast30936_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int intExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intExtra != -1) {
                        this.loadTrack(intExtra);
                    }
                }
            }
        }
        // The preference is read on every start, so changes made in PodcastPreferences apply on
        // return.
        this.playMode = PodcastPreferences.getPlayerMode(this);
        // The audio service is bound here but not started; a later PLAY intent starts it through
        // startAndBind.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            final Intent intent2 = new Intent("com.prirovio.kajianBuyaYahya.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 2);
            this.bindService(intent2, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, only its file setup is repeated.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            final Intent intent3 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent3);
            this.bindService(intent3, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeAndDelete("Podcast30936_cache.dat");
        }
        // Each receiver is created once per start and cleared in onStop, so it cannot be
        // registered twice. All of them go through LocalBroadcastManager, so only broadcasts from
        // this process arrive.
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prirovio.kajianBuyaYahya.broadcast.STATE_CHANGED");
            filter.addAction("com.prirovio.kajianBuyaYahya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirovio.kajianBuyaYahya.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirovio.kajianBuyaYahya.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirovio.kajianBuyaYahya.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.downloaderReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADED");
            filter2.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.PROGRESS");
            filter2.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.CANCELLED");
            filter2.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter2);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter filter3 = new IntentFilter("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADED");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.STATUS_CHANGE");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DELETED");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.CANCELLED");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ERROR");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.LOADED");
            filter3.addAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADING");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter3);
            }
        }
        // Runs last, after the playlist and track are set. If the service has not connected yet,
        // onServiceConnected refreshes the bar again.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache state is saved before the service reference is dropped.
        AudioCacheService.saveCacheIfChanged(this, this.cacheService);
        // A bind still waiting for its connection, or one whose service reference was empty, is
        // released too.
        if (this.audioBound || this.audioBinding) {
            // Unbinding must precede clearing the flags; once audioBound and audioBinding are
            // false, later stops skip the unbind.
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        // Same for the cache connection: cacheStarted covers a bind whose callback has not come
        // yet.
        if (this.cacheBound || this.cacheStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Views may be recreated, so these fields are dropped and looked up again on the next use.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int tintColor) {
        // A toolbar color of -1 means none: backgrounds are left as they are. The tint still
        // applies, and a tint of -1 makes setToolbarColor use the theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout linearLayout2 = (LinearLayout) this.findViewById(R.id.episode_header);
            if (linearLayout2 != null) {
                linearLayout2.setBackgroundColor(this.toolbarColor);
            }
        }
        this.setToolbarColor(tintColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache service broadcasts. The FROM_URI or FILE extra is compared with
     * getCurrentFile, so events about other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
                // LOADED concerns a cache file rather than an episode; either of the two names set
                // at connect time refreshes the menu.
                if (stringExtra != null && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast30936_cache.dat"))) {
                    Podcast30936_Episode.this.updateMenuItems();
                }
            }
            else if ("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(Podcast30936_Episode.this.getCurrentFile())) {
                    Podcast30936_Episode.this.updateMenuItems();
                }
            }
            else if (!"com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DELETED".equals(action)) {
                    final String stringExtra3 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                    if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(Podcast30936_Episode.this.getCurrentFile())) {
                        // The deleted message shows for 4.5 seconds. After that, the status
                        // returns to PLAYING or PAUSED when the service reports that state, or
                        // otherwise to the file's cache state, and the menu is refreshed.
                        Podcast30936_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast30936_Episode.this.handler != null) {
                            Podcast30936_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (Podcast30936_Episode.this.audioService != null) {
                                        if (Podcast30936_Episode.this.audioService.isPlaying()) {
                                            Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (Podcast30936_Episode.this.audioService.isPaused()) {
                                            Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (Podcast30936_Episode.this.cacheService != null) {
                                            Podcast30936_Episode.this.setStatusText(Podcast30936_Episode.this.cacheService.getState(Podcast30936_Episode.this.getCurrentFile()));
                                        }
                                    }
                                    else if (Podcast30936_Episode.this.cacheService != null) {
                                        Podcast30936_Episode.this.setStatusText(Podcast30936_Episode.this.cacheService.getState(Podcast30936_Episode.this.getCurrentFile()));
                                    }
                                    Podcast30936_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast30936_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                else if ("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.CANCELLED".equals(action)) {
                    final String stringExtra4 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                    if (stringExtra4 != null && stringExtra4.length() > 0 && stringExtra4.equals(Podcast30936_Episode.this.getCurrentFile())) {
                        // A cancelled download shows CANCELLED and brings the download item back
                        // through updateMenuItems.
                        Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
                        Podcast30936_Episode.this.updateMenuItems();
                    }
                }
                else if ("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ERROR".equals(action)) {
                    final String stringExtra5 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                    if (stringExtra5 != null && stringExtra5.length() > 0 && stringExtra5.equals(Podcast30936_Episode.this.getCurrentFile())) {
                        final String stringExtra6 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE");
                        if (stringExtra6 != null && stringExtra6.length() > 0) {
                            // A non-empty error message is shown through error_message; otherwise
                            // the generic ERROR state text is used.
                            Podcast30936_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { stringExtra6 }));
                        }
                        else {
                            Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                        }
                        Podcast30936_Episode.this.updateMenuItems();
                    }
                }
                else if ("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    final String stringExtra7 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILE");
                    if (stringExtra7 != null && stringExtra7.length() > 0 && stringExtra7.equals(Podcast30936_Episode.this.getCurrentFile())) {
                        final String stringExtra8 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.STATUS");
                        if (stringExtra8 != null) {
                            // STATUS must be the name of a CacheState constant; valueOf throws
                            // IllegalArgumentException for any other string.
                            Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.valueOf(stringExtra8));
                            Podcast30936_Episode.this.updateMenuItems();
                        }
                    }
                }
            }
            else {
                final String stringExtra9 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0 && stringExtra9.equals(Podcast30936_Episode.this.getCurrentFile())) {
                    // Finished or already cached: the download bar goes away, and DOWNLOADED is
                    // stored with the current playback position when one is available.
                    Podcast30936_Episode.this.hideDownloadProgress();
                    Podcast30936_Episode.this.updateMenuItems();
                    Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
                    Podcast30936_Episode.this.updateCacheState(stringExtra9, CacheItem.CacheState.DOWNLOADED);
                }
            }
        }
    }

    /**
     * Reacts to progress, cancellation and error broadcasts from the file downloader for the shown
     * file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && stringExtra.equals(Podcast30936_Episode.this.getCurrentFile())) {
                    final long longExtra = intent.getLongExtra("com.prirovio.kajianBuyaYahya.extra.PROGRESS_BYTES", 0L);
                    final long longExtra2 = intent.getLongExtra("com.prirovio.kajianBuyaYahya.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows bytes of total, and the bar gets both
                    // values converted by toProgressUnits. With a total of 0, only the byte count
                    // is shown and the bar is left unchanged.
                    if (longExtra2 > 0L) {
                        Podcast30936_Episode.this.setStatusMessage(FormatUtils.formatProgress(context, longExtra, longExtra2, context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast30936_Episode.this.setDownloadProgress(FormatUtils.toProgressUnits(longExtra), FormatUtils.toProgressUnits(longExtra2));
                    }
                    else {
                        Podcast30936_Episode.this.setStatusMessage(FormatUtils.formatProgress(context, longExtra, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast30936_Episode.this.updateMenuItems();
                }
            }
            else if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && stringExtra2.equals(Podcast30936_Episode.this.getCurrentFile())) {
                    Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
                    Podcast30936_Episode.this.hideDownloadProgress();
                    Podcast30936_Episode.this.updateMenuItems();
                }
            }
            else if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && stringExtra3.equals(Podcast30936_Episode.this.getCurrentFile())) {
                    final String stringExtra4 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE");
                    if (stringExtra4 != null && stringExtra4.length() > 0) {
                        // The error text comes from the ERROR_MESSAGE extra when present,
                        // otherwise the ERROR state's string; the progress bar is hidden either
                        // way.
                        Podcast30936_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { stringExtra4 }));
                    }
                    else {
                        Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                    }
                    Podcast30936_Episode.this.hideDownloadProgress();
                    Podcast30936_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Tap handler for the play button and, while nothing plays here, for the whole button area.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            // Plays in the mode read from preferences in onStart.
            Podcast30936_Episode.this.playTrack(Podcast30936_Episode.this.playMode);
            Podcast30936_Episode.this.getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            // pausePlayback ignores the tap unless the service is on the shown track.
            Podcast30936_Episode.this.pausePlayback();
        }
    }

    /**
     * Reacts to state, position, track and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prirovio.kajianBuyaYahya.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.STATE");
                final int intExtra = intent.getIntExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.prirovio.kajianBuyaYahya.extra.CURRENT_ITEM");
                // A state change is applied only for a podcast player (type 2) whose item is the
                // playlist's current item and the shown track. Any other state change, including
                // one for another screen's playlist, resets the controls to play with an empty
                // bar.
                if (intExtra == 2 && Podcast30936_Episode.this.playlist != null && audioItem != null && Podcast30936_Episode.this.playlist.getCurrentIndex() == Podcast30936_Episode.this.trackIndex && audioItem.isSameAs(Podcast30936_Episode.this.playlist.getCurrentItem())) {
                    // STATE must be the name of a PlaybackState constant; valueOf throws
                    // IllegalArgumentException otherwise. Playing also rechecks the go-to item.
                    Podcast30936_Episode.this.updatePlaybackState(AudioService.PlaybackState.valueOf(stringExtra));
                    if (AudioService.PlaybackState.valueOf(stringExtra) == AudioService.PlaybackState.Playing) {
                        Podcast30936_Episode.this.updateGotoItem();
                    }
                }
                else {
                    Podcast30936_Episode.this.resetProgress();
                    Podcast30936_Episode.this.setPlayPauseVisibility(false);
                    Podcast30936_Episode.this.startBlink();
                }
            }
            else if ("com.prirovio.kajianBuyaYahya.broadcast.POSITION_CHANGED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILE");
                // Positions for the shown file move the bar and label, and are stored as progress
                // so the episode reopens there.
                if (Podcast30936_Episode.this.isCurrentFile(stringExtra2)) {
                    final int intExtra2 = intent.getIntExtra("com.prirovio.kajianBuyaYahya.extra.SEEK_POSITION", 0);
                    if (Podcast30936_Episode.this.getSeekBar() != null) {
                        Podcast30936_Episode.this.seekBar.setProgress(intExtra2);
                        Podcast30936_Episode.this.setCurrentTime(FormatUtils.formatTime(intExtra2));
                    }
                    if (Podcast30936_Episode.this.cacheService != null) {
                        Podcast30936_Episode.this.cacheService.setProgress(stringExtra2, intExtra2);
                    }
                }
            }
            else {
                // Now-playing text changes are ignored on this screen.
                if ("com.prirovio.kajianBuyaYahya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                }
                if ("com.prirovio.kajianBuyaYahya.broadcast.TRACK_CHANGED".equals(action)) {
                    final int intExtra3 = intent.getIntExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", -1);
                    // Follows the service to its new track, unless it is already the one shown or
                    // the service plays another playlist.
                    if (intExtra3 != Podcast30936_Episode.this.trackIndex && Podcast30936_Episode.this.audioService != null && Podcast30936_Episode.this.playlist != null && Podcast30936_Episode.this.playlist.isSameAs(Podcast30936_Episode.this.audioService.getPlaylist())) {
                        Podcast30936_Episode.this.loadTrack(intExtra3);
                    }
                }
                else if ("com.prirovio.kajianBuyaYahya.broadcast.ERROR".equals(action) && Podcast30936_Episode.this.audioService != null) {
                    Podcast30936_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
