/*
 * Lets a caller read download progress and cache state per uri without knowing which cache map
 * holds them.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * What a cache holder answers per audio uri.
 */
public interface AudioCacheController {

    /**
     * Told of every state set on a map's entry, with the entry's uri.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    int getProgress(String uri);

    CacheItem.CacheState getState(String uri);
}
