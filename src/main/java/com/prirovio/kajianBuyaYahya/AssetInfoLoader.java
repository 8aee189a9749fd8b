/*
 * Extracts the title tag of one bundled audio asset with MediaMetadataRetriever. It hands the
 * title, or a failure, to the TrackTagCallbacks given at construction.
 */
package com.prirovio.kajianBuyaYahya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of a bundled asset, from the descriptor Audio281642 opened for it.
 */
final class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackTagCallbacks callbacks;

    AssetInfoLoader(TrackTagCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Returns null when the asset can't be read. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used, and this task closes it once the title has been read
        // or has failed.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset may sit inside the apk, so only its own stretch of the file is read.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.ofTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released before the descriptor it reads from is closed.
            try {
                retriever.release();
                afd.close();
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
