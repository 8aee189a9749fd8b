/*
 * Holds, per audio uri, the download state, progress, kept flag and file name of the audio cache,
 * and saves them as JSON. Writers go through entry(), which creates entries on demand under the
 * map's lock. setState and setProgressAndState then tell the status listener once the lock is
 * released. merge folds a newer map into this one and deletes the files it replaces. read and
 * write convert the map to and from its private file, and the path helpers join stored names to
 * the external cache directory.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio uri. The map is changed from the main
 * thread, the cache sync task and the saver's worker thread, so every access takes its lock.
 * Cache files are JSON objects in the app's private files, one member per uri.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a cached file, or failed to.
     */
    public interface MapListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared placeholder; AudioCacheService swaps it for a map of its own before changing
     * anything.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Both listeners are set and cleared by AudioCacheService, and may be null.
     */
    public MapListener deleteListener;
    public AudioCacheController.StatusListener statusListener;

    /**
     * Touched only under this map's lock, or before the map is shared, as in read.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int initialSize, MapListener deleteListener) {
        this.items = new HashMap<>(initialSize);
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for a uri, created on first use.
     */
    private CacheItem entry(String key) {
        // Not synchronized itself: every caller either holds the lock or, as read does, works on a
        // map that no other thread can see yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry for a uri, or an empty one when the map has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Every state set is reported, even an unchanged one, so a position stored with its state
     * still counts as a change to save.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        reportState(key, state);
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.state = state;
        }
        reportState(key, state);
    }

    /**
     * Called outside the lock: the listener broadcasts and may call back into the map.
     */
    private void reportState(String key, CacheItem.CacheState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).keep;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).keep = cached;
    }

    /**
     * The stored file name of a uri, or "" when it has none.
     */
    public synchronized String getFileName(String key) {
        String name = getItem(key).path;
        return name != null ? name : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).path = fileName;
    }

    /**
     * The cache directory: the app's external files directory, or "" while there is none.
     */
    public String getDirectory() {
        File directory = NetworkPolicy.getCacheDirectory();
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * The full path of a uri's file in the cache directory, or "" when its entry has no file
     * name. A key that is no uri of the map is taken as a stored file name itself: the cache sync
     * task passes CacheItem.path here.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For example, a uri stored with path "ab_ep.mp3" gives <directory>/ab_ep.mp3, and the
        // unknown key "ab_ep.mp3" gives the same path. A uri whose entry has no path gives "".
        String name = item != null ? item.path : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * A file name for a uri: the name the url suggests, behind the uri's hash, so episodes with
     * the same file name on different paths do not share a file. The same uri always gets the
     * same name, so a finished download left on disk is found again.
     */
    public String createFileName(String key) {
        // For example, a uri ending in /ep1.mp3 gives <hex of the uri's hashCode>_ep1.mp3.
        // toHexString writes a negative hash as unsigned hex, so no minus sign appears.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * Takes over the entries of another map, which are the newer ones. A file name and a
     * position the other entry never set are kept from this map. When the two name different
     * files for a uri, this map's file is superseded and deleted.
     */
    public void merge(AudioCacheMap other) {
        // Paths are gathered under both locks, and the files are deleted only after the locks are
        // released, so disk work and the listener never run while the maps are locked.
        Map<String, String> superseded = new HashMap<>();
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                    CacheItem theirs = e.getValue();
                    CacheItem mine = entry(e.getKey());
                    if (theirs.path != null) {
                        // getFilePath still sees this map's old name here, because mine.path is
                        // replaced only afterwards. For an old "a.mp3" and a new "b.mp3", the path
                        // of a.mp3 is the one deleted.
                        if (mine.path != null && !mine.path.equals(theirs.path)) {
                            superseded.put(e.getKey(), getFilePath(e.getKey()));
                        }
                        mine.path = theirs.path;
                        // The kept flag travels with the file name, so an entry with no file name
                        // in the other map keeps this map's flag.
                        mine.keep = theirs.keep;
                    }
                    // A progress of 0 counts as unset, so a newer entry cannot reset progress to 0
                    // through merge.
                    if (theirs.progress > 0) {
                        mine.progress = theirs.progress;
                    }
                    // The state is always taken from the other map, and no status listener is told
                    // of the changes merge makes.
                    mine.state = theirs.state;
                }
            }
        }
        for (Map.Entry<String, String> e : superseded.entrySet()) {
            File file = new File(e.getValue());
            // A file that is already gone is skipped, so the listener hears only of real delete
            // attempts.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(e.getKey(), e.getValue(), deleted);
                }
            }
        }
    }

    /**
     * Reads a map written by write. Throws FileNotFoundException when there is no such file.
     * A download cut off by the end of the process it ran in comes back queued.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the private file does not exist, before
        // any stream needs closing.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The whole file is buffered, decoded as UTF-8 to match write, and parsed in one go. A
        // member that is not a JSON object, or has no state, throws JSONException.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject member = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // valueOf throws IllegalArgumentException for an unknown state name; AudioCacheLoader
            // and AudioCacheUpdater catch it.
            item.state = CacheItem.CacheState.valueOf(member.getString("state"));
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.keep = member.optBoolean("cached");
            // write puts a null path, which JSONObject drops, so a missing "file" member comes
            // back here as null; progress and cached default to 0 and false.
            item.path = member.optString("file", null);
            item.progress = member.optInt("progress");
        }
        return map;
    }

    /**
     * Writes the map to the private file fileName, replacing it.
     */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Only building the JSON holds the lock. The slower file write below happens outside it,
        // so the file can miss changes made after this snapshot.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.keep)
                        .put("file", item.path)
                        .put("progress", item.progress));
            }
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
