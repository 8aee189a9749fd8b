/*
 * Uses MediaMetadataRetriever on the worker thread to read the title tag from a URL, then reports
 * on the main thread through TrackTagCallbacks. A readable file with no title still counts as
 * success, with the empty TrackInfo; only an exception from the retriever counts as failure.
 */
package com.prirovio.kajianBuyaYahya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of a remote file from its URL.
 */
final class UrlInfoLoader extends TrackInfoTask<String> {

    private final TrackTagCallbacks callbacks;

    UrlInfoLoader(TrackTagCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Returns null when the file can't be read. */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers takes a URL; the one-argument form takes a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.ofTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in every case, since the retriever holds native resources until then.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callbacks.onResult(info);
        } else {
            callbacks.onFailure();
        }
    }
}
