/*
 * Saves one registered cache map per request on the IntentService worker thread and reports the
 * outcome by local broadcast. createNotification is shared with AudioCacheUpdater, so both writers
 * show the same ongoing notification with no time.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that private file and answers
 * SAVED, CANCELLED (no map is registered under the name, so there is nothing to write) or ERROR,
 * each with FILENAME. It is started with startForegroundService and stays in the foreground
 * while it writes; the foreground ends when the queue is done and the service stops.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write cache files, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        // From Android 8 on, a notification shows only on a channel that exists, so "audio_cache"
        // has to name the channel AudioCacheService sets up.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before the first intent, so the foreground
        // starts right after startForegroundService, and later intents reuse it.
        startForeground(R.id.audio_cache_save_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
        // The map is looked up when the request is handled, not when it was sent, so what gets
        // written is the map as it stands at this moment.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "com.prirovio.kajianBuyaYahya.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is returned, whereas the loader and the updater return every extra of the
        // request.
        reply.putExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
