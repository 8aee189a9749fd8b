package com.prirovio.kajianBuyaYahya;

/**
 * Delete callback for a merged cache file; the result is not acted on.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    AudioCacheService$2(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onResult(boolean result) {
    }
}
