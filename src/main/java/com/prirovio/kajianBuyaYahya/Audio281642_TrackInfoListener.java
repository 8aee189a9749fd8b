/*
 * Forwards the results of one track-info download for a fixed playlist item back to its
 * Audio281642.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * @see DownloadDialogFragment.DownloadListener
 */
final class Audio281642_TrackInfoListener implements DownloadDialogFragment.DownloadListener {

    final Audio281642 activity;
    final AudioItem item;

    Audio281642_TrackInfoListener(Audio281642 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Uses the item captured when this listener was created, not the activity's current item.
        Audio281642.showTrackInfo(activity, item, info);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Only codes -3 and -1 keep the text on the activity; other error codes are dropped.
        if (code == -3 || code == -1) {
            activity.lastHtml = url;
        }
    }
}
