/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in private shared preferences, and reports results as local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader, checks its age against a limit,
 * and hands the result to AudioService and the static currentPlaylist. An expand rebuilds
 * currentPlaylist from four string-array resources with Playlist.PlaylistBuilder, updates
 * AudioService before broadcasting, and can then save the result. A cancel request is handled in
 * onStartCommand on the main thread; it sets a volatile flag and cancels the active loader or
 * builder, and the worker checks these before reporting. Static helpers let other components read
 * the persisted status and the current playlist.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for asynchronously loading,
 * expanding and saving Audio281642's playlists on a background thread.
 */
public class Audio281642_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; loads and expands replace it,
     * setCurrentPlaylist sets it from outside, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * setStatus keeps it equal to the value persisted in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander hold the operation in progress so that onStartCommand and onDestroy, on
     * the main thread, can mark it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request in onStartCommand; onHandleIntent checks it after a load and before
     * an expand starts building.
     */
    private volatile boolean cancelled;

    public Audio281642_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio281642_PlaylistManager");
    }

    /**
     * Builds an intent for asynchronously loading a playlist.
     *
     * @param context the invoking context.
     * @param filename the name of the file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The load intent sets MAX_AGE_IGNORE, so loadPlaylist accepts the stored playlist however
        // old it is.
        final Intent loadIntent = new Intent(
                Audio281642_PlaylistManager.ACTION_LOAD, null, context, Audio281642_PlaylistManager.class);
        loadIntent.putExtra(Audio281642_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio281642_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                Audio281642_PlaylistManager.MAX_AGE_IGNORE);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the file loads, the loader ends neither cancelled nor failed,
     * and the age check passes; otherwise it returns null and leaves a status for the caller to
     * report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the load start back to the loader's loadedAt. With the
                    // default one-day limit of 86,400,000 ms, a file saved 25 hours earlier gives
                    // an age of 90,000,000 ms and is marked STALE; a negative age, meaning a
                    // loadedAt after the load started, also counts as stale.
                    final long age = loadAt - loader.loadedAt;
                    // A maxAge of zero or less turns off the age check entirely.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // pre-load the playlist before handling the broadcast
                        AudioService.setPlaylist(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the status persisted by setStatus, so callers can query it without binding to the
     * service; it returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                Audio281642_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio281642_PlaylistManager.SHARED_PREFS_KEY_STATUS)) {
            final String statusName = prefs.getString(Audio281642_PlaylistManager.SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller choose the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist, null filename or empty filename skips the save and goes straight to
     * ERROR_SAVING with an error broadcast. On success the status moves SAVING, then SAVED, then
     * the saved broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    // The exception leaves saved false, so the error status and error broadcast
                    // below still run.
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the in-memory field and the shared preferences together, so getStatus in another
     * component sees every step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
                Audio281642_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                Audio281642_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }

    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audio281642_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded step even when no
     * instance of the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent sends all its results through it; the broadcasts
        // stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if not saving, we can cancel activities (just to be on the safe side)
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isLoading() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // loading a playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the one-day default applies, while createLoadIntent passes
                // zero to disable the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    Intent response;
                    // Cancellation is tested first, so a load that returned a playlist but was
                    // cancelled still reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        // set the current playlist for methods providing access
                        // to clients
                        response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // save the playlist loaded for this service
                        currentPlaylist = pl;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // trying to expand a playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // caching this for if the playlist changes during expanding
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // retrieving data for expanding the playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing filename is null, not empty,
                    // so the extra can still turn saving on; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter =
                            (!"".equals(saveFilename))
                                    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                    : false;
                    // were we cancelled?
                    if (cancelled) {
                        // cancelled - give up without doing anything, and
                        // notify the calling Activity
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        // expanding the playlist
                        final Resources resources = getResources();
                        if (resources != null) {
                            // build the expanded playlist from the resource arrays
                            expander = new Playlist.PlaylistBuilder(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.kind = playlist.kind;
                                // copy extra data
                                expander.extra = playlist.extra;
                                expanded = expander.withEntries(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // The builder's own cancel flag, set by onStartCommand or onDestroy while it
                    // was working, takes priority over a built result.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled - give up without doing anything
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // set the current playlist for methods providing
                        // access to clients
                        setStatus(PlaylistStatus.EXPANDED);
                        // update the audio service prior to notifying clients
                        AudioService.updatePlaylist(expanded);
                        // now notify clients
                        if (expanded != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // so receivers read the new version.
                            currentPlaylist = expanded;
                            response.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // if configured, saving the playlist back to the
                        // filesystem
                        if (saveAfter) {
                            // Saving happens after the expanded broadcast, so status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means nothing to expand; the error broadcast then
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // saving a playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist handles a null playlist or
                // missing filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled the background process
                cancelled = true;
                // if loading or parsing, cancel there otherwise cancel
                // any expanding operation
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final static String PREFIX = "com.prirovio.kajianBuyaYahya.";
    private static final String ACTION_PREFIX = PREFIX + "Audio281642.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    public static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    private static final String EXTRA_PREFIX = PREFIX
            + "PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    /**
     * loadPlaylist treats any maxAge of zero or less as no age limit.
     */
    public final static long MAX_AGE_IGNORE = 0L;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    public final static long MAX_AGE_DEFAULT = 24L * 60L * 60L * 1000L;

    /**
     * Name of the private preferences file that setStatus writes and getStatus reads.
     */
    private final static String SHARED_PREFS_NAME = PREFIX + "Audio281642.PlaylistManager";

    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";
}
