/*
 * Keeps the app's audio download cache: an AudioCacheMap of entries keyed by source URI, which
 * belongs to one named cache file (currentFile), with the work done by other services. Downloads
 * go to FileDownloader, loading and saving the map go to AudioCacheLoader and AudioCacheSaver, and
 * downloads that finish for another cache file go to AudioCacheUpdater. Their replies arrive as
 * local broadcasts at four inner receivers, which update the map, pendingDownloads, downloadCount
 * and the savingFile and loadingFile guards, then re-broadcast AudioCache events. A foreground
 * notification is held while downloadCount is above zero, and reaching zero saves the map if
 * lastChangeTime is newer than lastSaveTime.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Shared by every instance and reachable through getCacheMap. It is created on the first
	 * registerCache, so lookups return null until then. Keys are cache file names, and registering
	 * a name again replaces its map.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
	 * it, so none of them can run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file cacheMap belongs to; empty means none is open yet, which
	 * setCurrentFile uses to choose a restoring open. It is also echoed in downloader requests so
	 * that replies can be matched against it.
	 */
	private String currentFile = "";
	/**
	 * Name of the save in flight, or empty. startSaver won't start a second save for this name,
	 * and only saver replies carrying it are acted on; each such reply empties it.
	 */
	private String savingFile;
	/**
	 * A load to start once the running save replies. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR, and startLoad or the LOADED reply empties it when that name is loaded.
	 */
	private String queuedFile = "";
	/**
	 * Name of the load in flight, or empty; startLoad skips a repeat for this name. The LOADED
	 * reply for currentFile and the CANCELLED, FILE_NOT_FOUND and ERROR replies for this name
	 * empty it again.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Milliseconds from System.currentTimeMillis. Both times start at 0, so a fresh instance
	 * reports no changes until a status change, a merge or a load sets this.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when startSaver hands off a save, and copied into lastSaveTime only by that save's
	 * SAVED reply.
	 */
	private long saveStartTime;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so text and progress set for one notification stay on the builder for
	 * the next build unless they are overwritten.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised each time startDownload hands a download to the downloader, lowered by completion,
	 * cancel and error replies. It is clamped at 0; reaching 0 saves if changed and leaves the
	 * foreground.
	 */
	private int downloadCount;
	/**
	 * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast; null
	 * means none.
	 */
	private AudioCacheController.StatusListener listener;
	/**
	 * URIs handed to the downloader or reported as downloading. A removal that empties the set
	 * puts it back to null, and isDownloading treats null as empty.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Installed as each map's delete listener. It turns the map's delete results into a DELETED
	 * broadcast, or into an ERROR broadcast with a message naming the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * The map in use, belonging to currentFile. The initializer gives it a map before onCreate
	 * runs, openCache and a merge reply swap it, and onDestroy sets it to null, which the delegate
	 * methods below check for.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
	/**
	 * Every state change moves lastChangeTime past lastSaveTime, so hasChanges turns true until
	 * the SAVED reply of a save begun after it.
	 */
	private StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * The capacity value passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call raises downloadCount by one and must be matched by one decrement in a reply
	 * handler. Reusing the same notification id means later calls and progress notifies update one
	 * notification rather than adding more.
	 */
	private void startForegroundNotification(Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live instance, the save check runs in-process. Otherwise a SAVE_CACHE command starts
	 * the service. It carries no FILENAME, so onStartCommand falls back to currentFile, and
	 * ONLY_IF_CHANGED makes a freshly created instance, whose times are both 0, save nothing.
	 */
	static void saveCacheIfChanged(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent saveCommand = new Intent("com.prirovio.kajianBuyaYahya.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			saveCommand.putExtra("com.prirovio.kajianBuyaYahya.extra.ONLY_IF_CHANGED", true);
			context.startService(saveCommand);
		}
	}

	/**
	 * Null for a null or empty name, before any map was registered, or for a name that is not
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
			return caches.get(fileName);
		}

		return null;
	}

	/**
	 * A null cache removes the name; a null or empty name is ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				} else {
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * Reads a per-name flag from the service's private preferences under "notfound_" plus the
	 * name; unknown and empty names give false. markNotFound below writes the same key with apply,
	 * which stores it without waiting for the write.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean result = false;

		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + fileName, false);
			}
		}

		return result;
	}

	private static void markNotFound(Context context, String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves the current map under currentFile when hasChanges is true; with currentFile empty,
	 * startSaver ignores the request.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFile, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Registering the old map under its name before saving lets a later openCache for that name
	 * take the in-memory map from the table instead of starting a load.
	 */
	private void saveAndRetain() {
		registerCache(currentFile, cacheMap);
		saveFile(currentFile);
	}

	/**
	 * Needs a non-empty name and a map. A second save of the name already in savingFile is
	 * dropped, not queued. The saver intent carries only the name, so the map is registered under
	 * it first. The start time is recorded before the hand-off, so changes made during the save
	 * stay newer than lastSaveTime.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if ((fileName != null) && (fileName.length() > 0) && (cache != null)) {
			if (!fileName.equals(savingFile)) {
				Intent saver = new Intent(this, AudioCacheSaver.class);

				registerCache(fileName, cache);

				saver.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
				savingFile = fileName;
				saveStartTime = System.currentTimeMillis();
				android.support.v4.content.ContextCompat.startForegroundService(this, saver);
			}
		}
	}

	/**
	 * Example: a change at 1000 ms, a save begun at 1200, another change at 1300 and then SAVED
	 * gives lastSaveTime 1200. Since 1300 > 1200 this stays true, and the next check saves again.
	 */
	private boolean hasChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The "audio_cache" channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Whatever the name, it is the current map that is saved, so a SAVE_CACHE command naming
	 * another file writes the current entries under that name.
	 */
	private void saveFile(String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Created on first use; adding a URI that is already present leaves the set unchanged.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * -1 when no map exists, such as after onDestroy.
	 */
	@Override
	public final int getProgress(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getProgress(fromUri);
		}

		return -1;
	}

	/**
	 * This and the two setters below do nothing when cacheMap is null.
	 */
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(fromUri, progress, status);
		}
	}

	public final void setState(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, status);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Downloads without overwriting and without an autoplay PendingIntent.
	 */
	public final boolean download(String fromUri, boolean autoplay) {
		return startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or
	 * handed to the downloader. Returns false when there is no map, the URI is null or empty, or
	 * NetworkPolicy disallows it. A true result therefore does not mean a new download was
	 * started.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		if (isDownloading(fromUri)) {
			return true;
		}

		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				// an already cached file is reported instead of downloaded again
				if (!overwrite && cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getFilePath(fromUri);
					File file = new File(toPath);
					// An entry marked cached whose file has gone falls through and is downloaded
					// again.
					if (file.exists()) {
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						return true;
					}
				}
				// When the network is not allowed, nothing in the map changes.
				if (NetworkPolicy.isAllowed()) {
					cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
					File dir = new File(cacheMap.getDirectory());
					dir.mkdirs();
					// The generated name is stored before getFilePath is read for TO_PATH, so the
					// path given to the downloader points at the new name within the cache
					// directory.
					String fileName = cacheMap.createFileName(fromUri);
					cacheMap.setFileName(fromUri, fileName);
					Intent downloader = new Intent(this, FileDownloader.class);
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", fromUri);
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH", cacheMap.getFilePath(fromUri));
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.ACCEPT_HEADER", "audio/*");
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", autoplay);
					// The downloader's replies echo this name, which FileDownloaderReceiver
					// compares with currentFile to tell whether the download still belongs to the
					// open map.
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					downloader.putExtra("com.prirovio.kajianBuyaYahya.extra.OVERWRITE", false);
					ArrayList<String> list = new ArrayList<>();
					list.add("text/html");
					downloader.putStringArrayListExtra("com.prirovio.kajianBuyaYahya.extra.UNACCEPTABLE_MIME_TYPES", list);
					// Only a download handed to the downloader counts in downloadCount, since only
					// its reply lowers it again.
					startForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(downloader);
					// Added after the hand-off, so a repeat call for the same URI returns true at
					// the isDownloading check instead of starting a second download and raising
					// downloadCount twice.
					addPendingDownload(fromUri);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * CacheState.NONE is returned when no map exists.
	 */
	@Override
	public final CacheItem.CacheState getState(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getState(fromUri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Empty string when no map exists.
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}

		return "";
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setCached(String fromUri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(fromUri, cached);
		}
	}

	/**
	 * Unlike broadcastErrorMessage, this carries no message and an empty FILE extra, for errors
	 * not tied to one URI.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Ignores null, empty and the name already loading. Starting it also settles queuedFile, so
	 * the load is not started a second time when a save replies.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFile)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
				loadingFile = fileName;
				startService(loader);
				if (fileName.equals(queuedFile)) {
					queuedFile = "";
				}
			}
		}
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * fileName must not be null. Names flagged by markNotFound and the open file are skipped. The
	 * loader is asked to load with MERGE_AND_DELETE, and its LOADED reply combines that file's map
	 * with the open one and deletes the file.
	 */
	public final void mergeAndDelete(String fileName) {
		if ((fileName.length() > 0) && (AudioCacheService.isNotFound(this, fileName) == false) && (!fileName.equals(currentFile))) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
			loader.putExtra("com.prirovio.kajianBuyaYahya.extra.MERGE_AND_DELETE", true);
			startService(loader);
		}
	}

	/**
	 * fileName must not be null; an empty name or the name already open changes nothing. With no
	 * map, a plain open runs. With no file open yet, the open restores, so entries recorded before
	 * any file was set are kept. Otherwise the old map is saved under its name and kept in the
	 * table before the new one opens without restore.
	 */
	public final void setCurrentFile(String fileName) {

		if (fileName.length() > 0) {
			if (cacheMap == null) {
				openCache(fileName, false);
			} else if (!fileName.equals(currentFile)) {
				if ((currentFile == null) || (currentFile.length() <= 0)) {
					// Example: currentFile is "" with one entry recorded, and setCurrentFile("a")
					// is called. No map is registered for "a", so the existing map is kept,
					// registered under "a", and a load is started; the LOADED reply then reopens
					// "a" with restore.
					openCache(fileName, true);
				} else {
					saveAndRetain();
					openCache(fileName, false);
				}
			}
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isDownloading(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * Only a URI in state QUEUED or DOWNLOADING gets a cancel command. pendingDownloads and
	 * downloadCount change only when the downloader's CANCELLED reply arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				CacheItem.CacheState state = cacheMap.getState(fromUri);
				if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
					Intent cancelCommand = new Intent("com.prirovio.kajianBuyaYahya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelCommand.putExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI", fromUri);
					cancelCommand.putExtra("com.prirovio.kajianBuyaYahya.extra.TIMESTAMP", System.currentTimeMillis());
					cancelCommand.putExtra("com.prirovio.kajianBuyaYahya.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(cancelCommand);
				}
			}
		}
	}

	/**
	 * Returns true once the map, URI, network policy and cached-flag checks pass, before any
	 * deletion finishes and even when the path is empty. The outcome is reported later through a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {

		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && NetworkPolicy.isAllowed() && cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getFilePath(fromUri);
			if ((path != null) && (path.length() > 0)) {
				File file = new File(path);
				if (file.exists()) {
					// The callback marks the entry uncached and READY only after a successful
					// delete, so a failed delete leaves the entry marked cached.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								cacheMap.setCached(fromUri, false);
								cacheMap.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// When the file is already gone, the entry is reset at once without a
					// broadcast.
					cacheMap.setCached(fromUri, false);
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * CacheItem.empty() is returned when no map exists.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		} else {
			return false;
		}
	}

	/**
	 * Reports the map's cached flag only; the file itself is not checked here, unlike in
	 * startDownload.
	 */
	public final boolean isAvailable(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		} else {
			return false;
		}
	}

	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		} else {
			return "";
		}
	}

	public final String getFileName(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFileName(fromUri);
		} else {
			return "";
		}
	}

	/**
	 * With no registered map, an empty one (with restore, the open one) is registered and an
	 * asynchronous load is started. The LOADED reply calls here again with restore true, which
	 * merges what was recorded so far. currentFile is set last in both branches.
	 */
	private void openCache(String fileName, boolean restore) {
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null) {
			if (!restore || cacheMap == null) {
				cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			}
			cacheMap.statusListener = statusListener;
			registerCache(fileName, cacheMap);
			startLoad(fileName);
		} else {
			newCache.deleteListener = mapListener;
			newCache.statusListener = statusListener;
			if (restore && cacheMap != null && newCache != cacheMap) {
				newCache.merge(cacheMap);
			}
			cacheMap = newCache;
		}

		currentFile = fileName;
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Hands bound clients a LocalBinder built around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The maps and the network policy reach the device's storage and connectivity through it.
		NetworkPolicy.init(this);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels are needed from Android O on. This one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already made a map, so this only replaces a null map or the
		// shared EMPTY_MAP.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP)) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}

		cacheMap.statusListener = statusListener;

		// Each receiver is registered once per instance: the null checks prevent a second
		// registration, and onDestroy unregisters and nulls them.
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		// AudioCacheUpdater replies report downloads recorded into cache files other than the open
		// one.
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * The intent and its action must not be null. START_NOT_STICKY means a killed service is not
	 * recreated with a null intent. Actions other than those listed are ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.prirovio.kajianBuyaYahya.AudioCache.action.START")) {
			// nothing to do, the service is running
		} else if (action.equals("com.prirovio.kajianBuyaYahya.AudioCache.action.SAVE_CACHE")) {
			// Without a FILENAME, the save goes to currentFile; if both are empty, startSaver
			// drops it.
			String saveFile = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
			if ((saveFile == null) || (saveFile.length() == 0)) {
				if ((currentFile != null) && (currentFile.length() > 0)) {
					saveFile = currentFile;
				}
			}

			boolean onlyIfChanges = intent.getBooleanExtra("com.prirovio.kajianBuyaYahya.extra.ONLY_IF_CHANGED", false);
			// Example: with ONLY_IF_CHANGED false, the save runs even when hasChanges is false.
			// With it true and lastChangeTime still 0 on a fresh instance, nothing is saved.
			if (onlyIfChanges == false || hasChanges()) {
				saveFile(saveFile);
			}
		} else if (action.equals("com.prirovio.kajianBuyaYahya.AudioCache.action.LOAD_CACHE")) {
			// Same fallback to currentFile; startLoad drops an empty name or the name already
			// loading.
			String loadFile = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
			if ((loadFile == null) || (loadFile.length() == 0)) {
				if ((currentFile != null) && (currentFile.length() > 0)) {
					loadFile = currentFile;
				}
			}

			startLoad(loadFile);
		} else if (action.equals("com.prirovio.kajianBuyaYahya.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.prirovio.kajianBuyaYahya.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.prirovio.kajianBuyaYahya.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY_INTENT");
			// The result is not used, so a refused request produces no reply from this command.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.prirovio.kajianBuyaYahya.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them had
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Receivers are unregistered before the final save, so this instance hears no reply to it. The
	 * save runs before cacheMap is cleared because startSaver needs the map, and startSaver
	 * registers the map by name, which keeps it reachable through getCacheMap after this instance
	 * drops it.
	 */
	@Override
	public void onDestroy() {

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			// Clearing the listeners stops a map kept in the static table from calling back into
			// this destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Handles FileDownloader replies. A reply is acted on when its echoed cache file name is
	 * currentFile or the open map holds the URI; forCurrentFile also decides whether the pending
	 * set and downloadCount are touched.
	 */
	public class FileDownloaderReceiver extends
			android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String fileName;
			boolean forCurrentFile = false;

			fileName = intent
					.getStringExtra("com.prirovio.kajianBuyaYahya.extra.AUDIO_CACHE_FILENAME");
			if ((fileName != null) && (fileName.equals(currentFile))) {
				forCurrentFile = true;
			}

			// A URI can become pending here without passing through startDownload, and then no
			// downloadCount increment matches it.
			if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (forCurrentFile || (cacheMap.contains(fromUri))) {

						String toPath = intent
								.getStringExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);

						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.prirovio.kajianBuyaYahya.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra(
								"com.prirovio.kajianBuyaYahya.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (forCurrentFile || (cacheMap.contains(fromUri))) {
						String toPath = intent
								.getStringExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean doDecrement = true;
						// The PendingIntent is sent only when the request asked for autoplay; a
						// cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra(
								"com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent
									.getParcelableExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Checked before the URI is removed below; a download that is neither for
						// the open file nor pending here does not lower downloadCount. Example:
						// with the count at 1, a DOWNLOADED reply for a pending URI of currentFile
						// drops it to 0, saves the map if changed and removes the notification.
						if (!forCurrentFile && !isDownloading(fromUri)) {
							doDecrement = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// stopForeground(true) also removes the notification, so it goes away once
						// the last counted download has replied.
						if (doDecrement) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// a download for another cache file is recorded by the updater service
					if (!forCurrentFile) {
						String toPath = intent
								.getStringExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH");
						// The updater needs the URI, the cache file name and the path, so a reply
						// missing any of them is not forwarded.
						if ((fromUri != null) && (fromUri.isEmpty()) == false
								&& (fileName != null)
								&& (fileName.isEmpty()) == false
								&& (toPath != null)
								&& (toPath.isEmpty()) == false) {
							Intent updater = new Intent(
									"com.prirovio.kajianBuyaYahya.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// The reply's original extras, autoplay ones included, travel with
								// the request, and KEY and PATH are added on top.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.prirovio.kajianBuyaYahya.extra.AUDIO_CACHE_FILENAME",
									fileName);
							updater.putExtra("com.prirovio.kajianBuyaYahya.extra.KEY", fromUri);
							updater.putExtra("com.prirovio.kajianBuyaYahya.extra.PATH", toPath);
							// A download that matches the open map but belongs to another file
							// goes through both branches. It is counted and cleared above, then
							// recorded by the updater, whose SAVED reply finds the URI no longer
							// pending and only broadcasts.
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}

			if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (forCurrentFile || (cacheMap.contains(fromUri))) {
						// The byte counts default to 0 and are cast to int for the notification,
						// which holds for sizes up to Integer.MAX_VALUE bytes.
						long progressBytes = intent.getLongExtra(
								"com.prirovio.kajianBuyaYahya.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.prirovio.kajianBuyaYahya.extra.TOTAL_BYTES", 0);
						String toPath = intent
								.getStringExtra("com.prirovio.kajianBuyaYahya.extra.TO_PATH");
						// The label is the path's last segment: "/x/y/talk.mp3" gives "talk.mp3".
						// With no '/', a backslash is tried; with neither, the whole path is used.
						// A null path gives an empty label.
						String fileLabel = "";
						if (toPath != null) {
							fileLabel = toPath;
							int sep = fileLabel.lastIndexOf('/');
							if (sep < 0) {
								sep = fileLabel.lastIndexOf('\\');
							}
							if (sep >= 0) {
								fileLabel = fileLabel.substring(sep + 1);
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(fileLabel)
								.setProgress((int) totalBytes,
										(int) progressBytes, false).build();
						// Posted under the foreground notification's id, so it updates that
						// notification in place.
						notificationManager.notify(
								R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (forCurrentFile || (cacheMap.contains(fromUri))) {
						// The CANCELLED state is set for any matching reply, but the pending set
						// and count change only for the open file or a pending URI. The clamp at 0
						// covers a decrement with no matching increment.
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

						if (forCurrentFile || isDownloading(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (forCurrentFile || (cacheMap.contains(fromUri))) {
						// A reply with a message is re-broadcast with that message and its URI;
						// without one, the generic broadcastError is sent.
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent
								.getStringExtra("com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE");
						if ((errorMessage != null)
								&& (errorMessage.length() > 0)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.ERROR");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE",
									errorMessage);
							broadcastIntent.putExtra(
									"com.prirovio.kajianBuyaYahya.extra.FILE",
									fromUri);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}

						// Same bookkeeping as for a cancel, so a failed download releases its
						// share of the foreground notification.
						if (forCurrentFile || isDownloading(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies, both for opening the current file and for merge requests
	 * from mergeAndDelete; the MERGE_AND_DELETE extra tells them apart.
	 */
	public class AudioCacheLoaderReceiver extends
			android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");

				if ((fileName != null) && (fileName.length() > 0)) {
					if (intent.getBooleanExtra(
							"com.prirovio.kajianBuyaYahya.extra.MERGE_AND_DELETE", false)) {
						boolean broadcast = false;
						if ((fileName != null) && (fileName.length() > 0)
								&& (!fileName.equals(currentFile))) {
							// Acts only when a map is registered under the merged file's name;
							// otherwise nothing happens and no LOADED is broadcast.
							AudioCacheMap newCache = AudioCacheService
									.getCacheMap(fileName);
							if (newCache != null) {
								if (newCache != null) {
									newCache.deleteListener = mapListener;
									newCache.statusListener = statusListener;
									if (newCache != cacheMap && cacheMap != null) {
										newCache.merge(cacheMap);
									}
									// The loaded map replaces the open one and is registered under
									// currentFile, so the open name now leads to the merged map.
									cacheMap = newCache;
									registerCache(currentFile, cacheMap);
								}
								// the merged cache file is no longer needed
								File sourceFile = getFileStreamPath(fileName);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								String path = sourceFile.getAbsolutePath();
								if (sourceFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new MergedCacheDeleteCallback(AudioCacheService.this, path));
									task.execute(path);
								}

								// Flagging the name makes later mergeAndDelete calls skip it, and
								// removing it from the table drops the map registered by that
								// name.
								AudioCacheService.markNotFound(
										AudioCacheService.this, fileName);
								if ((fileName != null) && (fileName.length() > 0)) {
									if (caches != null) {
										caches.remove(fileName);
									}
								}
								broadcast = true;
							}
						}

						if (broadcast) {
							// Counting the merge as a change lets the next saveIfChanged write the
							// merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A reply for a file that is no longer current is ignored.
						if (fileName.equals(currentFile)) {

							// With restore true, openCache merges entries recorded while the load
							// ran into the loaded map.
							openCache(fileName, true);

							if (fileName.equals(queuedFile)) {
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
				// Replies for a name other than loadingFile are ignored, so a stale reply cannot
				// clear the guard of a newer load.
				if (fileName != null) {
					if (fileName.equals(loadingFile)) {
						broadcastCancelled(fileName);
						loadingFile = "";
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
				// For a merge request, a missing file is only flagged so that mergeAndDelete won't
				// ask for it again. Otherwise it is reported as an error if it is the load in
				// flight.
				if (intent.getBooleanExtra(
						"com.prirovio.kajianBuyaYahya.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this,
							fileName);
				} else {
					if (fileName != null) {
						if (fileName.equals(loadingFile)) {
							broadcastError();
							loadingFile = "";
						}
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra(
						"com.prirovio.kajianBuyaYahya.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null) {
						if (fileName.equals(loadingFile)) {
							broadcastError();
							loadingFile = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies; only a reply for the name in savingFile counts. Each of the
	 * three outcomes empties savingFile and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");

				if ((fileName != null) && (fileName.equals(savingFile))) {
					// The only place lastSaveTime moves, so hasChanges stays true after a
					// cancelled or failed save. It takes the time the save began, so changes made
					// while it ran still count as unsaved.
					lastSaveTime = saveStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFile = "";
					// The queued load begins only after the save has ended, whatever its outcome.
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						AudioCacheService.this.startLoad(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");

				if ((fileName != null) && (fileName.equals(savingFile))) {
					broadcastCancelled(fileName);
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						AudioCacheService.this.startLoad(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");

				if ((fileName != null) && (fileName.equals(savingFile))) {
					broadcastError();
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoad(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Shared by loader and saver cancels; listeners tell them apart by the FILENAME extra.
	 */
	final void broadcastCancelled(String fileName) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.prirovio.kajianBuyaYahya.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded into another cache file; they carry
	 * the URI as KEY and the path as PATH.
	 */
	public class AudioCacheUpdaterReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.PATH");
					// doDecrement is never cleared in this handler, so a pending URI always lowers
					// the count.
					boolean doDecrement = true;
					if (intent.getBooleanExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent
								.getParcelableExtra("com.prirovio.kajianBuyaYahya.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// If the URI is still pending here, the reply finishes its bookkeeping as a
					// DOWNLOADED reply would; otherwise it only broadcasts that the file was
					// downloaded.
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						if (doDecrement) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancels and errors lower the count only for a pending URI and send no broadcast
				// of their own.
				String key = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
