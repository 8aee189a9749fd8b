/*
 * Adds one downloaded file to a cache map that may not be loaded and then saves it, on the
 * IntentService worker thread, one request at a time.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one: action SET_DOWNLOADED
 * marks uri KEY as downloaded to PATH in the file AUDIO_CACHE_FILENAME and writes that file. The
 * map registered under that name is used when there is one, so a retained map stays current;
 * otherwise the file is read, or a new one started. The reply, SAVED or ERROR, carries all the
 * request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 * Started with startForegroundService, it stays in the foreground while it writes.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.KEY");
        String path = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.PATH");
        String result = "com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // With no registered map, the file on disk is the source, and a missing file starts an
            // empty map sized like the service's default.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Maps store names inside the cache directory, where PATH points.
            map.setFileName(key, new File(path).getName());
            // The state is set last, so on a registered map the status listener that setState
            // calls already finds the file name and kept flag stored.
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written whether or not the map is registered, so it is current even when
            // no saver runs for it. A failed write still leaves a registered map changed in
            // memory.
            map.write(this, fileName);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "com.prirovio.kajianBuyaYahya.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
