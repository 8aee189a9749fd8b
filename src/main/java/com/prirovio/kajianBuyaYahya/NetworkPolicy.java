/*
 * Static checks on the external storage state and on connectivity, which gate caching, downloads
 * and deletes. They share one application context stored by init. init has to run before
 * getCacheDirectory or isAutoDownloadAllowed, which both dereference that context; the storage
 * checks need no context.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Answers from the device's state whether the audio cache may be used. The callers pass no
 * context, so AudioCacheService hands over the application context when it is created; every
 * caller that needs one runs with that service in place.
 */
public final class NetworkPolicy {

    private static Context context;

    private NetworkPolicy() {
    }

    static void init(Context context) {
        // Keeping the application context rather than the one passed in means no service or
        // activity is held in this static field beyond its life.
        NetworkPolicy.context = context.getApplicationContext();
    }

    /**
     * The app's external files directory, where the cached audio files are kept; null while
     * external storage is not available.
     */
    static File getCacheDirectory() {
        return context.getExternalFilesDir(null);
    }

    /**
     * The cached files live on external storage, so it has to be mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads write and deletes remove files on external storage.
     */
    public static boolean isAllowed() {
        return isStorageAvailable();
    }

    /**
     * Cached files count only while the storage that holds them is there.
     */
    public static boolean isCacheAllowed() {
        return isStorageAvailable();
    }

    /**
     * Queued downloads start by themselves only while the device is connected.
     */
    public static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode, and the null check below treats that as not allowed.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return isStorageAvailable() && network != null && network.isConnected();
    }
}
