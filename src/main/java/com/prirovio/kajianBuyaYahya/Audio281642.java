/*
 * Plays the tracks listed in this screen's resource arrays through a bound AudioService, and
 * mirrors playback in a seek bar, play and pause buttons, a title and time labels. Playlist load,
 * expand and save requests go to Audio281642_PlaylistManager as service intents and return as
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into
 * UI changes. onStart binds the services and registers the receivers, and onStop undoes both.
 * Binding the cache service runs CacheSyncTask, which reconciles cache entries with files, network
 * policy and the current track. Row menus carry the track position as the item id, and shuffle and
 * repeat modes persist in preferences.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the player controls and for row taps and row menus from the track list.
 * refreshPlaylistView installs a PlaylistAdapter that passes this activity as both its click
 * listener and its context-menu listener. Row taps therefore arrive in onTrackClicked and
 * long-presses in onTrackContextMenu.
 */
public class Audio281642 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    /**
     * Turns the audio service's local broadcasts into UI updates. It is registered in onStart with
     * a filter for five actions and unregistered in onStop, so it only runs while the activity is
     * started. It is an inner class so it can reach the activity's views and service reference
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared with other screens. A broadcast is ignored unless the service
            // holds a playlist that isSameAs this activity's; otherwise playback started elsewhere
            // would move this seek bar, flip these buttons and rewrite this title.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.prirovio.kajianBuyaYahya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.STATE");
                intent.getIntExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws on an unknown name and on a missing (null) one, and the exception would
                // escape onReceive.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared. The title takes the service's now-playing
                    // text and the pause button appears ahead of actual playback. Any paused blink
                    // is stopped, and progress is reset to zero until position updates begin.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // onStop drops the seekBar reference, so it is looked up again before being
                    // reset. The title is cleared unless it already shows the no-track text, which
                    // stays in place. A title such as "Track A" becomes empty.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updatePlayerUi re-reads the duration and position from the service. Because
                    // the service reports playing, it also posts progressRunnable, so the seek bar
                    // advances once a second.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Only the paused state starts the blinker, which toggles the current-time
                    // label. The other handled states call resetTitleBlink, which stops the
                    // blinker and leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback indicators, so the whole list is redrawn after each
                // state broadcast. recyclerView is assigned in onCreate, before onStart registers
                // this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The position extra uses the same units as the seek bar, whose maximum updatePlayerUi
            // sets from the service's duration, so the value can be applied directly. The label
            // shows it through FormatUtils.formatTime, and a missing extra reads as 0.
            if ("com.prirovio.kajianBuyaYahya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prirovio.kajianBuyaYahya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
                return;
            }
            // A missing or empty text shows the no-track placeholder. A non-empty text is blanked
            // instead when the service is stopped and the title is not already the placeholder.
            // This matches the Stopped branch, so a late text broadcast does not bring back a
            // finished track's title.
            if ("com.prirovio.kajianBuyaYahya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.prirovio.kajianBuyaYahya.broadcast.TRACK_CHANGED".equals(action))
                return;
            // An error message replaces the track title. A broadcast without a message leaves the
            // title as it was.
            if ("com.prirovio.kajianBuyaYahya.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests this activity sends to
     * Audio281642_PlaylistManager. The new playlist is read from the manager's static current
     * playlist, not from the intent. getCurrentPlaylist must therefore hold the finished list when
     * the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            // Starts true and is cleared when the service must keep its own playlist. It only
            // matters in the LOADED and EXPANDED branches.
            boolean attachToService = true;
            if ("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its playlist when it is unbound or holds a different, non-null
                // playlist, for example one started from another screen. A service with no
                // playlist, or with another instance of this same playlist, is given the new one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;
                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode fall back to the current playlist when preferences are
                // unavailable. The loaded list then takes the modes the user had chosen, not those
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio281642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the loaded list to the service. When the service
                    // holds another instance of the same playlist, it first carries over the
                    // current track index and the player state.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back to its JSON
                    // file through the manager.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service was already paused on this playlist, the paused blink
                    // restarts here, because updatePlayerUi does not start it.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null)
                        blinker.start();
                }
                return;
            }
            // No stored playlist could be loaded, so the list is rebuilt from the resource arrays.
            // The EXPANDED or ERROR broadcast answers that request.
            if ("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Works like the LOADED branch, except that no save request is sent, because
            // expandPlaylist already asks the manager to save after expanding. The refresh spinner
            // started by expandPlaylist is stopped whether or not a playlist came back.
            if ("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio281642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
                return;
            }
            if ("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                return;
            // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
            // handling, to stop the refresh spinner that expandPlaylist started; other statuses
            // leave the screen as it is.
            if ("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.prirovio.kajianBuyaYahya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prirovio.kajianBuyaYahya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs once per cache-service connection to bring cache entries in line with what is on disk
     * and what is playing. It covers downloaded files that vanished or may no longer be used,
     * queued downloads that may now start, and which row is playing, streaming or paused. The
     * caller must set activity before execute, and the Boolean result says whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio281642 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's playlist, services and cache files
            // directly. onStop cancels the task, and the loop checks isCancelled before each item.
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                // Network policy is read once per pass, so every item in a pass is judged against
                // the same permissions.
                boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
                boolean autoDownload = NetworkPolicy.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, the empty item stands in for the
                    // playing track, so no row here matches it.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean isPlayingItem = audioitem.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // An entry marked keep loses its cached flag when caching is not
                                // currently allowed or its file is gone from disk. A kept entry
                                // whose file exists, while caching is allowed, is left alone.
                                if (cacheitem.keep) {
                                    if (!(cacheAllowed && activity.cacheFileExists(cacheitem.path))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheitem.path))
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download allowed, a queued entry starts downloading
                                // unless the track cannot be downloaded or is a live stream.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isDownloadable() && !audioitem.stream.isLive())
                                        activity.cacheService.download(audioitem.uri, false);
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while audio
                            // plays, and PAUSED while paused. In any other service state the row
                            // is skipped and keeps its entry. This step runs even when the item
                            // had no cache entry before.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                if (cacheitem.keep) {
                                    if (cacheAllowed && activity.cacheFileExists(cacheitem.path))
                                        continue;
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheAllowed && activity.cacheFileExists(cacheitem.path))
                                        activity.cacheService.setCached(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Also false when there is no playlist or no cache service, so onPostExecute skips the
            // redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // doInBackground returns a Boolean in every path, so the cast holds. The list is
            // redrawn only after an uncancelled pass that changed something, and only while the
            // recycler exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Vertical scroll of the track-info dialog's description. It is read from the live view in
     * onSaveInstanceState, restored in onCreate and reapplied by setTrackInfoLabels. It resets to
     * 0 when a lookup finishes or the lookup state is cleared.
     */
    int trackInfoScrollY;

    /**
     * The track-info fields are filled by applyTrackInfo, shown by setTrackInfoLabels and carried
     * through the saved-state bundle. The dialog can therefore be rebuilt after rotation without
     * another lookup.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * -1 stands for no accent chosen, and onCreate replaces it with the default accent. When a
     * track yields no share text, sharing uses this color's name as the fallback.
     */
    int accentColor;

    /**
     * The track whose info is being fetched. It is set while the progress dialog runs and cleared
     * when the lookup ends, fails or is cancelled. It is saved as a parcelable and restored in
     * onCreate, so a rotation during the lookup can resume it.
     */
    AudioItem pendingItem;

    /**
     * The running info loader. The progress dialog's cancel and onDestroy cancel it, and each
     * callback clears it.
     */
    TrackInfoTask infoTask;

    /**
     * isNewHtml compares this with a live stream's address; when they match, the info dialog shows
     * empty info at once instead of fetching. It is volatile so a write from a loader thread is
     * seen by the main thread.
     */
    volatile String lastHtml;

    /**
     * True while the track-info dialog is meant to be open; its button and its cancel clear it.
     * onCreate reads the saved value and can then load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    private static boolean defaultFlag = true;

    /**
     * One static checker shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks for track 0 to start once both the service and the playlist are ready.
     * onServiceConnected and refreshPlaylistView each clear it after acting.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * requestCode holds the pending sound action (1 ringtone, 2 notification, 3 alarm) and
     * requestArg holds the track position. Both are kept while a permission prompt or the system
     * settings screen is showing, and -1 in either means nothing is pending.
     */
    private int requestCode;

    private int requestArg;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Toast toast;

    /**
     * Tints for the controls; applyThemeColors sets both in onCreate and again in
     * onToolbarSwatchReady. secondaryColor marks inactive shuffle and repeat indicators, and
     * primaryColor marks active ones.
     */
    private int primaryColor;

    private int secondaryColor;

    /**
     * Content view of the track-info dialog, created in onCreateDialog. setTrackInfoLabels fills
     * its children, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private LocalBroadcastManager broadcastManager;

    /**
     * playerBound follows the service connection. bindPending is set when a bind has been
     * requested but has not yet connected, so onStart does not bind again and onStop still unbinds
     * a bind in flight.
     */
    private boolean playerBound;

    private boolean bindPending;

    /**
     * Set from the binder when the connection arrives, so it is null until then; cleared in
     * onDestroy.
     */
    private AudioService audioService;

    private boolean cacheBound;

    /**
     * Cache service taken from its binder, null until the first connection. cacheBound follows the
     * connection.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart, then unregistered and dropped in onStop.
     * A non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Switches for the row menu's sound and share entries. onTrackContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its switch is on. The constructor turns all
     * four on.
     */
    private boolean ringtoneEnabled;

    private boolean notificationEnabled;

    private boolean alarmEnabled;

    private boolean shareEnabled;

    private boolean shareVisible;

    /**
     * Whether the track arrays need expanding by the playlist manager. In onCreate it chooses
     * between loading the saved playlist and building one directly, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Read by the blinker's runnable. True shows the current-time label on the next run and false
     * hides it, and each run flips the value.
     */
    private boolean blinkState;

    /**
     * Created in the constructor, which runs on the main thread. Loader callbacks use it to move
     * dialog changes onto that thread.
     */
    private final Handler handler;

    private CacheSyncTask cacheTask;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheItem pendingCache;

    private TextView totalTimeView;

    private int toolbarColor;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;

    /**
     * refreshItem is the refresh menu entry whose action view serves as a spinner. refreshPending
     * records a spinner request made before the menu existed, which onCreateOptionsMenu replays.
     * refreshNeeded decides whether the entry stays in the menu, and both flags are saved across
     * rotation.
     */
    private MenuItem refreshItem;

    private boolean refreshPending;

    private boolean refreshNeeded;

    /**
     * Its maximum is the service's duration, so progress and service positions share units.
     * updatePlayerUi looks it up on each call, and onStop drops it.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several branches
     * compare it with the no-track placeholder, and it is saved and restored with the instance
     * state.
     */
    private String statusText;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first handles it plays it if it can and resets it
     * to -1.
     */
    private int autoPlayTrack;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Drives the paused blink of the current-time label. It is started in the Paused branches and
     * stopped by resetTitleBlink.
     */
    private BlinkController blinker;

    /**
     * Advances the seek bar and the time label once a second while the service is playing.
     */
    private Runnable progressRunnable;

    public Audio281642() {
        super();
        // -1 marks unset values: no accent chosen, no pending sound request, no rotation read yet
        // and no auto-play track.
        accentColor = -1;
        requestCode = -1;
        requestArg = -1;
        playerMode = PlayerMode.STREAM;
        toast = null;
        primaryColor = -0x20000001;
        secondaryColor = -0x20000001;
        playerBound = false;
        bindPending = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareVisible = true;
        blinkState = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;

        // Runs when the audio service binds, after a bind from onStart or from playTrack. It
        // refreshes the controls and reconciles playlists before any auto-play, because playTrack
        // needs the service to hold this playlist.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder exposes the service through serviceRef, and get() can yield null, so
                // the later steps check audioService first.
                audioService = (AudioService) ((LocalBinder) ibinder).serviceRef.get();
                playerBound = true;
                updatePlayerUi();
                if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
                // If the service already holds another instance of this playlist, it keeps that
                // instance and the activity adopts it, so both share the current index and state.
                // A service with no playlist or an empty one is given this one, and a service on a
                // different playlist is left as it is.
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // An explicit track from the launching intent wins over the general request
                    // for track 0. Both requests are cleared, so a later reconnect does not replay
                    // them.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                playerBound = false;
            }
        };

        // Runs when the cache service binds from onStart. The current file is set and the
        // activity-named file is passed to mergeAndDelete before the sync task starts, so the task
        // reads entries after both steps.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                cacheService = (AudioCacheService) ((LocalBinder) ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio281642_cache.dat");
                // A new task is made for each connection because an AsyncTask instance can execute
                // only once; onStop cancels it.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio281642.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                pendingCache = null;
            }
        };

        // Blinks the current time while playback is paused
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Shows the label when the flag is true and hides it otherwise, then flips the
                    // flag, so successive runs alternate between visible and invisible.
                    if (blinkState) {
                        currentTimeView.setVisibility(android.view.View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(android.view.View.INVISIBLE);
                    }

                    blinkState = !blinkState;
                }
            }
        });

        // Reads the service position once and reposts itself after 1000 ms while the service is
        // playing. When playback pauses or stops the chain ends, and updatePlayerUi starts it
        // again once playback resumes.
        progressRunnable = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track: the title, followed by artist, album and year in
     * parentheses with missing parts left out. A streaming track gets its address after a space.
     * For title "Talk", no artist, album "Live" and no year, the result is "Talk (Live)". Without
     * a title the address alone is used, or an empty string, and the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem audioitem) {
        String trackText = "";
        String text;
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                trackText = text;
                if (audioitem.isStreaming()) {
                    if (trackText.length() <= 0)
                        text = trackText;
                    else
                        text = trackText + " ";
                    text = text + audioitem.uri;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
                else
                    text = "";
            }
            trackText = text;
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Fills the track-info fields from a lookup result. When the info is neither null nor the
     * shared empty instance, a song title goes two line breaks below the item title; "Radio" and
     * "Song" give "Radio", a blank line, then "Song". Artist, album and year are cleared in both
     * branches, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        if (info != null && info != TrackInfo.empty()) {
            String property = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
            // Only a live stream has a server whose statistics the info carries; a file's info
            // holds just its embedded title.
            shoutcastText = !item.stream.isLive() ? "" : new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from a loader callback, which may not run on the main thread, so the dialog work is
     * posted to the handler. The lookup state is cleared at once. The posted step removes the
     * progress dialog, fills the fields, resets the scroll and opens the info dialog, whose
     * onPrepareDialog fills the labels.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Entry points for the track-info listeners, which hold the activity as a field.
     */
    static void showTrackInfo(Audio281642 activity, AudioItem item, TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the lookup state and the dialog scroll without showing anything.
     */
    static void clearTrackInfoState(Audio281642 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoDisplay(Audio281642 activity) {
        activity.setTrackInfoLabels();
    }

    static void updateTrackInfoMenu(Audio281642 activity) {
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists. CacheSyncTask calls it off the main thread.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping track of what it is playing. If
     * the service holds a different playlist, nothing changes. If it holds another instance of the
     * same one, the current index and player state are copied onto the new instance first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureInitialized runs before the equals comparison below.
                Playlist.ensureInitialized();
                // When the service's list equals the activity's playlist field, the index copy is
                // skipped, and only the player state and the handover below happen.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index counts only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list by item, then
                    // by address. If the service index is -1 and the current item's address sits
                    // at position 3 of the new list, the index becomes 3. An index the new list
                    // rejects leaves its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the service then simply
            // receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Collapses the refresh action view, which ends the spinner, and clears refreshPending so
     * onCreateOptionsMenu does not start it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's, whether or not audio
     * is playing. It gates the UI changes driven by the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the paused blink and forces the current-time label visible, so a blink stopped
     * mid-cycle cannot leave the label hidden.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * The view is looked up lazily because the controls come from an inflated stub. If the view is
     * missing, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the placeholder
     * checks still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings the controls in line with the service. With this playlist in the service, the bar is
     * enabled. While the service is active, its maximum, position, total time and possibly the
     * title are set, and the ticker is scheduled. Otherwise every control is reset to the no-track
     * state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled when none is showing or it shows the placeholder,
                    // so an error message or the current text is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, and the bar and label fall back to
                    // zero.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means the duration is unknown, and the total label then shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(FormatUtils.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every call. Only user drags seek the service, and
                // only while the service holds this playlist; the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(FormatUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(android.widget.SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(android.widget.SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // Row indicators depend on whether the service holds this playlist, so the list is
                // redrawn after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows one of play and pause. Pause appears only when the caller reports playing and the
     * service holds this playlist; while another screen's playlist plays, this screen keeps
     * showing play.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        boolean playing = servicePlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Plays a row. The playlist's current index is set first. Then, if the adapter has an item
     * there and the service reference is set, the playlist is handed over and the service is
     * started with a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            // Without a binding, the same intent is used to bind. onServiceConnected then
            // refreshes the controls, so the UI update is skipped here.
            if (!playerBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Yields "audio_event", the lowercase type name plus a suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preference file that holds the REPEAT_MODE and PLAYLIST_MODE keys. It is separate
     * from the activity's own preferences, which hold the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prirovio.kajianBuyaYahya.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks the stored preference first, then the playlist's mode, then the service's, then falls
     * back to OFF. loadRepeatMode returns null only when no preferences object is available,
     * because a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval;
        retval = loadRepeatMode();
        if (retval == null) {
            if (playlist != null)
                retval = playlist.repeatMode;
            else if (audioService != null)
                retval = audioService.getRepeatMode();
            else
                retval = Playlist.RepeatMode.OFF;
        }
        return retval;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval;
        retval = loadShuffleMode();
        if (retval == null) {
            if (playlist != null)
                retval = playlist.shuffleMode;
            else if (audioService != null)
                retval = audioService.getShuffleMode();
            else
                retval = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        int resid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * True for a non-null address that differs from lastHtml. While lastHtml is null, every
     * non-null address counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks the manager to load the saved JSON playlist, with maxage as the oldest saved file it
     * may use. The outcome comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.action.LOAD", null, Audio281642.this, Audio281642_PlaylistManager.class);
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.FILENAME", "Audio281642_playlist.json");
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode moderes = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            moderes = Playlist.RepeatMode.valueOf(mode);
        }
        return moderes;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shufmode;
        shufmode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shufflemod = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shufmode = Playlist.ShuffleMode.valueOf(shufflemod);
        }
        return shufmode;
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards. It then restores the scroll position and handles a pending auto-play. Without a
     * service reference, the auto-play request is kept for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistadapter;
            playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on another playlist,
            // so a paused track of this playlist is not restarted. For example, with this list
            // paused at track 4 and AutoPlayTrack 2, nothing plays, but the request is still
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the flag needs no clearing.
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first row saved by saveListIndex, or to row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and the call gives -1,
     * plus the playlist's player state and current track. commit writes synchronously, so the
     * values are stored before the method returns.
     */
    private void saveListIndex() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the info dialog. The title falls back to a placeholder. Each optional section (artist,
     * album, year, stream statistics, description) shows its heading, divider and text when its
     * value is non-empty, and hides all three otherwise. Nothing happens unless the dialog is
     * showing and its view is inflated.
     */
    private void setTrackInfoLabels() {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textview != null) {
            String title;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
            } else {
                title = getString(R.string.track_has_no_title);
            }
            textview.setText(title);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
            if (heading != null)
                heading.setVisibility(android.view.View.VISIBLE);
            if (line != null)
                line.setVisibility(android.view.View.VISIBLE);
            if (text != null) {
                text.setText(trackArtist);
                text.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(android.view.View.GONE);
            if (line != null)
                line.setVisibility(android.view.View.GONE);
            if (text != null) {
                text.setVisibility(android.view.View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
            if (heading != null)
                heading.setVisibility(android.view.View.VISIBLE);
            if (line != null)
                line.setVisibility(android.view.View.VISIBLE);
            if (text != null) {
                text.setText(trackAlbum);
                text.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(android.view.View.GONE);
            if (line != null)
                line.setVisibility(android.view.View.GONE);
            if (text != null) {
                text.setVisibility(android.view.View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
            if (heading != null)
                heading.setVisibility(android.view.View.VISIBLE);
            if (line != null)
                line.setVisibility(android.view.View.VISIBLE);
            if (text != null) {
                text.setText(trackYear);
                text.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(android.view.View.GONE);
            if (line != null)
                line.setVisibility(android.view.View.GONE);
            if (text != null) {
                text.setVisibility(android.view.View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (heading != null)
                heading.setVisibility(android.view.View.VISIBLE);
            if (line != null)
                line.setVisibility(android.view.View.VISIBLE);
            if (text != null) {
                text.setText(trackShoutcast);
                text.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            if (heading != null)
                heading.setVisibility(android.view.View.GONE);
            if (line != null)
                line.setVisibility(android.view.View.GONE);
            if (text != null) {
                text.setVisibility(android.view.View.GONE);
            }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
            if (heading != null)
                heading.setVisibility(android.view.View.VISIBLE);
            if (line != null)
                line.setVisibility(android.view.View.VISIBLE);
            if (text != null) {
                text.setText(trackDescription);
                text.setVisibility(android.view.View.VISIBLE);
                // The saved scroll is applied in a posted runnable, so it runs after the new text
                // has been laid out.
                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                    scrollview.post(new Runnable() {

                        @Override
                        public final void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
            }
        } else {
            if (heading != null)
                heading.setVisibility(android.view.View.GONE);
            if (line != null)
                line.setVisibility(android.view.View.GONE);
            if (text != null) {
                text.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound (code 1, 2 or 3) once storage write
     * permission is held. The code and position are stored first, so the permission result or the
     * dialog can resume or drop the request. With the permission already granted, it acts at once
     * and clears them.
     */
    private void setRingtoneWithPermission(int code, int position) {
        requestCode = code;
        requestArg = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than PERMISSION_GRANTED routes through the rationale dialog or a
        // direct request instead of setting the sound.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            // The positive button asks for the permission with the saved code.
                            // The negative button and anything else drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio281642.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestArg = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        requestCode = -1;
                        requestArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
                return;
            }
        }
        switch (code) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        requestCode = -1;
        requestArg = -1;
    }

    /**
     * Shows why system settings access is needed. On OK, it opens this package's write-settings
     * screen with request 50, and onActivityResult then checks access and resumes the stored
     * request. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettings(int code, int position) {
        requestCode = code;
        requestArg = position;

        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.prirovio.kajianBuyaYahya"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        requestCode = -1;
                        requestArg = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        requestCode = -1;
                        requestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                requestCode = -1;
                requestArg = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onclicklistener, oncancellistener);
    }

    /**
     * Before API 23 there is no separate write-settings grant, so access counts as held.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            retval = false;
        }
        return retval;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist with the
     * fixed id and current modes, built without addTracks, is published as the manager's current
     * playlist. An EXPAND intent then carries the array ids and the file to save to afterwards.
     * The spinner runs until the EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio281642_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = "Audio281642/playlist_0";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.activityName = getClass().getName();
        Playlist playlist1 = playlistbuilder.build();
        Audio281642_PlaylistManager.setCurrentPlaylist(playlist1);
        int res = R.array.Audio281642_track_files;
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.FILES_RES_ID", res);
        int titles = R.array.Audio281642_track_titles;
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.TITLES_RES_ID", titles);
        int descs = R.array.Audio281642_track_descriptions;
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descs);
        int types = R.array.Audio281642_track_types;
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.TRACK_TYPES_RES_ID", types);
        String file = "Audio281642_playlist.json";
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The activity's playlist is published as the manager's current playlist before the SAVE
     * intent is sent, because the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.action.SAVE", null, Audio281642.this, Audio281642_PlaylistManager.class);
        String file = "Audio281642_playlist.json";
        intent.putExtra("com.prirovio.kajianBuyaYahya.PlaylistManager.extra.FILENAME", file);
        Audio281642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preference,
     * then shows the optional message. A null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor prefeditor = preferences.edit();
            if (prefeditor != null) {
                prefeditor.putString("REPEAT_MODE", repeatmode.name());
                prefeditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it for SHUFFLE, and to the
     * service's playlist. It then updates the indicator, stores the preference and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        SharedPreferences.Editor prefeditor;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        SharedPreferences preferences;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's playlist can be another instance of this one. Giving it the same order
        // keeps the highlighted row and the next track in step.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // Reuse this playlist's shuffle order when it fits the service playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                // A size mismatch, for example a local order of 10 entries against a 9-item
                // service list, or a missing local order, gives the service list its own shuffle.
                if (!copied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shufflemode);
        preferences = getPrefs();
        if (preferences != null) {
            prefeditor = preferences.edit();
            if (prefeditor != null) {
                prefeditor.putString("PLAYLIST_MODE", shufflemode.name());
                prefeditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancellistener).create().show();
    }

    /**
     * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE. A device with no
     * telephony manager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner when the menu exists. Otherwise the request is
     * kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        refreshPending = pending;
    }

    /**
     * Tints the controls. -1 means take the primary color from the toolbar theme attribute,
     * keeping the old color if the attribute does not resolve. The secondary color comes from the
     * same theme when possible and otherwise equals the primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), primaryColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(primaryColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(primaryColor);
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview2 != null)
            imageview2.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageview2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview2 != null)
            imageview2.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView) findViewById(R.id.time_total);
        if (textview2 != null) {
            textview2.setTextColor(primaryColor);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            // A single Toast is reused, so rapid mode changes replace its text instead of queueing
            // toasts.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Checks a sound request before handing it to SetRingtoneService. External storage must be
     * mounted, a playlist must exist, the position must be valid and the track must not be a live
     * stream; a ringtone also needs a phone radio. Each failed check shows its own toast and
     * stops.
     */
    private void startSetRingtone(int position, int type) {
        if (!isStorageMounted()) {
            Toast toast1 = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG);
            if (toast1 != null) {
                toast1.show();
            }
            return;
        }
        if (playlist == null) {
            Toast toast1 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            if (toast1 != null)
                toast1.show();
            return;
        }
        AudioItem audioitem = null;
        if (playlist.isValidIndex(position)) {
            audioitem = playlist.getItem(position);
        }
        if (audioitem == null) {
            Toast toast2 = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            if (toast2 != null)
                toast2.show();
            return;
        }
        if (audioitem.stream.isLive()) {
            Toast toast2 = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG);
            if (toast2 != null)
                toast2.show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast toast2 = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            if (toast2 != null)
                toast2.show();
            return;
        }
        // The service receives the item, the playlist's folder and the RingtoneManager type. Its
        // result broadcasts go to SetRingtoneReceiver.
        Intent intent = new Intent(Audio281642.this, SetRingtoneService.class);
        intent.putExtra("com.prirovio.kajianBuyaYahya.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.prirovio.kajianBuyaYahya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.prirovio.kajianBuyaYahya.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, and ONE_TRACK shows the repeat-one
     * icon in the primary color. ALL_TRACKS shows the plain icon, and the primary-color filter set
     * after the switch is the one that remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the drawable already
     * set and only tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * A negative position, such as that of a row no longer bound, is ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The menu group names the action and the item id carries the
     * row position, which onContextItemSelected reads back. A missing item gets a generic header
     * and no info entry. The sound, share, playback and cache entries depend on their switches and
     * on the row's state.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Play, pause and stop follow the episode screen's rules for the track being played.
            boolean current = isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() == position;
            if (!current || !audioService.isPlaying()) {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
            }
            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // The cache entries follow the episode screen's rules: download while not cached,
            // cancel while queued or downloading, delete once cached; restart resets the progress.
            if (cacheService != null && item != null && item.isDownloadable() && !item.stream.isLive()) {
                // The cached flag decides between the download entries and delete. Restart is
                // offered for any downloadable, non-live track while the cache service is bound.
                boolean cached = cacheService.isAvailable(item.uri);
                CacheItem.CacheState state = cacheService.getState(item.uri);
                if (!cached) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dispatches the player controls by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed over before the play intent, so the index
                    // sent refers to this list; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    android.content.Intent intent = new Intent(audioService.getPlayAction(), null, Audio281642.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent_1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent_1);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent_2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent_2);
                }
            } else if (view.getId() == R.id.prev) {
                // With this playlist in the service, previous and next go to the service.
                // Otherwise only the list's own current index moves and the rows are redrawn,
                // without playing anything.
                if (isCurrentPlaylistPlaying()) {
                    android.content.Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio281642.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast_1 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast_1 != null) {
                        toast_1.show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    android.content.Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio281642.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast_3 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    if (toast_3 != null) {
                        toast_3.show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles shuffle; any mode other than SEQUENTIAL counts as on.
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
    }

    /**
     * Title and type strings reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio281642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that count as parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from requestWriteSettings. If write access is now held and a sound request
     * is pending, the storage permission step resumes with the stored code and position; otherwise
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent intent) {
        if (activityRequestCode == 50) {
            if (canWriteSettings()) {
                if (requestCode != -1 && requestArg != -1)
                    setRingtoneWithPermission(requestCode, requestArg);
            } else {
                requestCode = -1;
                requestArg = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Acts on a row-menu choice. The item id is the row position and the group id is the action
     * chosen in onTrackContextMenu. An id of -1 belongs to another menu and goes to the base
     * class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int position = menuitem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuitem);
        }
        switch (menuitem.getGroupId()) {
            // For track info, the item is stored before showDialog, so onPrepareDialog can pick
            // the loader for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null) {
                        pendingItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // Sound entries first need system settings access. requestWriteSettings asks for it,
            // and onActivityResult continues with the storage permission.
            case 1:
                if (!ringtoneEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(1, position);
                else
                    requestWriteSettings(1, position);
                break;

            case 2:
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(2, position);
                else
                    requestWriteSettings(2, position);
                break;

            case 3:
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(3, position);
                else
                    requestWriteSettings(3, position);
                break;

            // Shares the row's description as plain text; a missing item or playlist shows an
            // error toast instead.
            case 4: {
                if (!shareEnabled)
                    break;

                int msgres = 0;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioitem2 = playlist.getItem(position);
                    if (audioitem2 != null) {
                        String shareText = describeItem(audioitem2);
                        if (shareText.length() == 0) {
                            String accentname = ColorUtils.getColorName(this, accentColor);
                            shareText = getString(R.string.listening_to, accentname);
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        msgres = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    msgres = R.string.error_no_playlist;
                }

                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(this, msgres, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
                break;
            }

            // Groups 11 to 19 carry the track position as the item id, like the groups added in
            // onTrackContextMenu. Group 11 downloads a downloadable, non-live track and passes a
            // play intent for that track of this playlist to run once the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.stream.isLive()) {
                        // Separate request codes from RequestCodeGenerator keep the play and load
                        // pending intents distinct. A PendingIntent with the same code and an
                        // equal intent would otherwise be reused.
                        int requestId = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent intent1 = new Intent("com.prirovio.kajianBuyaYahya.audio.action.PLAY", null, this, AudioService.class);
                        intent1.putExtra("com.prirovio.kajianBuyaYahya.extra.TRACK_INDEX", position);
                        intent1.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent1.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent1.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYLIST_MANAGER_PREFIX", Audio281642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent1.putExtra("com.prirovio.kajianBuyaYahya.extra.TITLE", title);
                        }
                        // The play intent also carries a pending intent that loads the saved
                        // playlist file.
                        Intent loadIntent = Audio281642_PlaylistManager.createLoadIntent(this, "Audio281642_playlist.json");
                        intent1.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestId, intent1, 0);
                        if (pendingintent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carrying the autoplay extras starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent intent9 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent9.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", audioitem.uri);
                                intent9.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", true);
                                intent9.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent9);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, by the same two routes as group 11 but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem2 = playlist.getItem(position);
                    if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.stream.isLive()) {
                        if (cacheService == null) {
                            Intent intent2 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", audioitem2.uri);
                            intent2.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", false);
                            startService(intent2);
                        } else {
                            cacheService.download(audioitem2.uri, false);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioitem3 = playlist.getItem(position);
                    if (audioitem3 != null) {
                        cacheService.cancelDownload(audioitem3.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            // Pause (16), stop (17) and restart (18) only act when the service holds this playlist
            // and canPlayIndex(position) holds. A menu on one list cannot control playback of another.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent6 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent6);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent7 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent7);
                }
                break;

            // Restart. With this playlist in the service and the row playable, the service seeks
            // to 0 and the stored progress is reset. Otherwise only the stored progress is reset,
            // which needs the cache service. The rows are redrawn when either of these happened.
            case 18:
                boolean updateadapter = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateadapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updateadapter = true;
                    }

                    if (updateadapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete. A bound service deletes the cached file directly; otherwise a DELETE intent
            // reaches the service.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem6 = playlist.getItem(position);
                    if (audioitem6 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioitem6.uri);
                        } else {
                            Intent intent8 = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent8.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", audioitem6.uri);
                            startService(intent8);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state and obtains the playlist. The
     * playlist is loaded from file, built from the arrays, or awaited from a manager that is
     * already working. The recycler and layout manager are created before refreshPlaylistView can
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio281642_activity_title);

        // The controls come from a stub. setInflatedId(NO_ID) lets the inflated root keep its own
        // id, and the stub is hidden if inflation yields nothing.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ColorUtils.getDefaultAccent(this);

        // Local copies of the restored dialog state decide the playlist max age below; the field
        // is set from the same value.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        Intent intent;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service and playlist are ready, and
            // reads -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will bring the playlist,
        // so only the flags and the spinner are set. Otherwise an expandable playlist is loaded
        // from file and a plain one is built directly from the resource arrays.
        if (!Audio281642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio281642_track_types, R.array.Audio281642_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // A max age of 0 is passed instead of one day while a track-info dialog or lookup
                // is being restored.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistbuilder1 = new Playlist.PlaylistBuilder(this);
                playlistbuilder1.id = "Audio281642/playlist_0";
                Playlist.PlaylistBuilder playlistbuilder4 = playlistbuilder1.addTracks(this,
                        R.array.Audio281642_track_files,
                        R.array.Audio281642_track_titles,
                        R.array.Audio281642_track_descriptions,
                        R.array.Audio281642_track_types);
                playlistbuilder4.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistbuilder4.shuffleMode = getShuffleMode();
                playlistbuilder4.repeatMode = getRepeatMode();
                playlistbuilder4.activityName = getClass().getName();
                playlist = playlistbuilder4.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio281642_track_types, R.array.Audio281642_track_files);
                // On a fresh start the flags are computed here; after a rotation the restored
                // values stand.
                refreshNeeded = playlistExpandable;
            }

            if (Audio281642_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, linearlayout);

        android.view.WindowManager windowmanager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows the progress of a lookup; onPrepareDialog fills
     * their content. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            default:
                return super.onCreateDialog(dialogId);

            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        // Closing the info dialog clears the flag, so a rotation does not reopen
                        // it.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                };
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(onCancelListener).create();
                return dialog;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next lookup creates a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            }
        }
    }

    /**
     * Builds the options menu. Share is pinned to the action bar with its icon, or removed.
     * Refresh stays only when refreshNeeded, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Loads the banner into the content ad area once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, linearlayout);
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled and its references are dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        switch (menuitem.getItemId()) {
            default:
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it after the new list arrives.
                saveListIndex();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                // With an active service, the share text is its now-playing text (unless that is
                // the placeholder), plus the address of a streaming track. Otherwise the
                // playlist's current item is described. An empty result falls back to the accent
                // color name.
                String nowplaying = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowplaying = getString(R.string.listening_to, nowPlayingText);

                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isStreaming()) {
                        if (nowplaying.length() > 0)
                            nowplaying = nowplaying + " ";
                        nowplaying = nowplaying + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentitem = playlist.getCurrentItem();
                    nowplaying = describeItem(currentitem);
                }

                if (nowplaying.length() == 0) {
                    String accentname = ColorUtils.getColorName(this, accentColor);
                    nowplaying = getString(R.string.listening_to, accentname);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowplaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatmode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatmode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatmode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shufflemode, null);
                // handled stays false, so the base class also receives the shuffle items after the
                // mode is set.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shufflemode, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it survives leaving the screen.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Runs before dialog 2 or 3 is shown. For dialog 2 it fills the labels. For dialog 3 it starts
     * a lookup suited to the item: a live stream's info, an asset's tags or a URL's tags. Each
     * loader reports back through showTrackInfo or its failure path.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            default:
                break;

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    setTrackInfoLabels();
                    return;
                }
                break;

            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    String url = item.uri;
                    if (item.stream.isLive()) {
                        // If the address matches lastHtml, the dialog opens with empty info and
                        // nothing is fetched.
                        if (!isNewHtml(url)) {
                            showTrackInfo(item, TrackInfo.empty());
                            return;
                        }
                        pendingItem = item;
                        ShoutcastInfoCallbacks callbacks = new ShoutcastInfoCallbacks() {
                            @Override
                            public final void onResult(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onFailure(int statusCode) {
                                infoTask = null;
                                pendingItem = null;
                                // A page that can't be read or parsed is remembered, so it isn't fetched again.
                                new Audio281642_TrackInfoListener(Audio281642.this, item).onDownloadError(url, statusCode);
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast toast = Toast.makeText(Audio281642.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG);
                                            if (toast != null) {
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(callbacks);
                        infoTask = loader;
                        loader.execute(new String[]{url});
                        return;
                    }
                    pendingItem = item;
                    TrackTagCallbacks tagcallbacks = new TrackTagCallbacks() {
                        @Override
                        public final void onResult(TrackInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public final void onFailure() {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audio281642.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoLoader assetloader = new AssetInfoLoader(tagcallbacks);
                        infoTask = assetloader;
                        try {
                            String asseturl = url;
                            // Assets are looked up under the playlist's folder; folder "audio" and
                            // file "a.mp3" give "audio/a.mp3". A null or empty folder leaves the
                            // name as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                asseturl = folder + "/" + url;

                            AssetFileDescriptor afd = getAssets().openFd(asseturl);
                            assetloader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast toast = Toast.makeText(Audio281642.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                        return;
                    }
                    UrlInfoLoader urlloader = new UrlInfoLoader(tagcallbacks);
                    infoTask = urlloader;
                    urlloader.execute(new String[]{url});
                    return;
                }
                // With no pending item, for example after the lookup was cleared, the progress
                // dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast toast = Toast.makeText(Audio281642.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shufflemitem = menu.findItem(R.id.shuffle_mode);
        if (shufflemitem != null) {
            SubMenu shuffleSubmenu = shufflemitem.getSubMenu();
            if (shuffleSubmenu != null) {
                int modeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(modeId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatmitem = menu.findItem(R.id.repeat_mode);
        if (repeatmitem != null) {
            SubMenu subMenu = repeatmitem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(modeId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound requests from setRingtoneWithPermission. A grant continues with
     * the stored position, and a denial ends quietly. The pending request is cleared in every
     * case; the parameter shadows the field, hence this.requestCode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        requestArg = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed. After an expansion it is
     * expanded again, and after a save it is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus playliststatus;
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            playliststatus = Audio281642_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu flags that onCreate restores. The dialog's scroll is read
     * from the live view first, so it reflects where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle savestate) {
        super.onSaveInstanceState(savestate);

        if (pendingItem != null) {
            savestate.putParcelable("GettingTrackInfo", pendingItem);
        }
        savestate.putString("LastBad7Html", lastHtml);
        savestate.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savestate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savestate.putString("TrackInfoTitle", trackTitle);
        savestate.putString("TrackInfoAlbum", trackAlbum);
        savestate.putString("TrackInfoArtist", trackArtist);
        savestate.putString("TrackInfoYear", trackYear);
        savestate.putString("TrackInfoShoutcast", trackShoutcast);
        savestate.putString("TrackInfoDescription", trackDescription);
        savestate.putBoolean("StartProgressWhenActionReady", refreshPending);
        savestate.putBoolean("NeedRefreshAction", refreshNeeded);
        savestate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savestate.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and the cache service, registers each of the three receivers if not
     * yet registered, and refreshes the controls. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);
        // bindPending stops onStart from binding twice before the connection arrives.
        if (!playerBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.prirovio.kajianBuyaYahya.audio.action.START", null, Audio281642.this, AudioService.class);
            intent.putExtra("com.prirovio.kajianBuyaYahya.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound as Podcast30936_Episode does it.
        if (!cacheBound) {
            // The cache service is started as well as bound, so unbinding in onStop does not end
            // it.
            Intent cacheIntent = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        if (audioReceiver == null) {
            // The audio service's five broadcast actions, each handled in AudioServiceReceiver.
            IntentFilter intentfilter = new IntentFilter("com.prirovio.kajianBuyaYahya.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.prirovio.kajianBuyaYahya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.prirovio.kajianBuyaYahya.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.prirovio.kajianBuyaYahya.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.prirovio.kajianBuyaYahya.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.prirovio.kajianBuyaYahya.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.prirovio.kajianBuyaYahya.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentfilter4 = new IntentFilter("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter4.addAction("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter4.addAction("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter4.addAction("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter4.addAction("com.prirovio.kajianBuyaYahya.Audio281642.PlaylistManager.broadcast.ERROR");
            intentfilter4.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentfilter4);
            }
        }

        // The controls are brought up to date now, before any broadcast arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache pass. It then releases the bindings and receivers and drops cached views, so the
     * next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio281642_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still waiting for its connection is released too.
        if (playerBound || bindPending) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            // cacheService stays set: a CacheSyncTask still running reads it off the main thread.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * -1 leaves the control bar's background unchanged. The primary color is passed on and may
     * also be -1, in which case the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar_color, int primary_color) {
        if (toolbar_color != -1) {
            toolbarColor = toolbar_color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(primary_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the screen's layout, which holds the list, the control stub and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
