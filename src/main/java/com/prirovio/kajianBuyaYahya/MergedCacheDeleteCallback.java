/*
 * Pairs a cache service with the path of a merged file for one delete request, and keeps both
 * fields, while onResult ignores the outcome.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * Delete callback for a merged cache file; the result is not acted on.
 */
final class MergedCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    MergedCacheDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onResult(boolean result) {
    }
}
