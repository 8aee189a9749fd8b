/*
 * Runs on the IntentService worker thread and handles one request at a time, so loads of several
 * cache files never overlap.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR. Each reply
 * carries the request's extras, MERGE_AND_DELETE included, so the service can tell its loads
 * apart.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prirovio.kajianBuyaYahya.extra.FILENAME");
        String result;
        try {
            // Registered before the reply, since the LOADED handler reads the map back by name.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name that is no CacheState constant.
            e.printStackTrace();
            result = "com.prirovio.kajianBuyaYahya.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers get back FILENAME and any other extra
        // the sender added.
        reply.putExtras(intent);
        // Every category of the intent has to appear in a receiver's filter for it to match, so
        // the filters must list CATEGORY_DEFAULT. LocalBroadcastManager delivers the reply only
        // inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
