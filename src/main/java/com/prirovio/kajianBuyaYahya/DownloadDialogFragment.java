/*
 * Declares only the callback of a track-info download: one method for the parsed result and one
 * for a failure code.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * Holds the listener through which a download of track info reports.
 */
final class DownloadDialogFragment {

    interface DownloadListener {

        void onTrackInfo(TrackInfo info);

        /**
         * @param url  what was being downloaded
         * @param code the HTTP status code, -1 for an I/O error, or -3 for content that doesn't
         *             parse
         */
        void onDownloadError(String url, int code);
    }
}
