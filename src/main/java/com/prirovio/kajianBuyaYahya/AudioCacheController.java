package com.prirovio.kajianBuyaYahya;

/**
 * What a cache holder answers per audio uri.
 */
public interface AudioCacheController {

    /**
     * Told of every state set on a map's entry, with the entry's uri.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    int getProgress(String fileName);

    CacheItem.CacheState getState(String fileName);
}
