package com.prirovio.kajianBuyaYahya;

/**
 * A cache request that waits for the cache service connection. Audio281642 keeps a field of this
 * type and drops it when the connection goes; nothing fills it yet.
 */
public final class PendingCacheItem {
}
