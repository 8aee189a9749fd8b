package com.prirovio.kajianBuyaYahya;

/**
 * @see DownloadDialogFragment.DownloadListener
 */
final class Audio281642$16 implements DownloadDialogFragment.DownloadListener {

    final Audio281642 this$0;
    final AudioItem item;

    Audio281642$16(Audio281642 audio281642, AudioItem audioitem) {
        this.this$0 = audio281642;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Uses the item captured when this listener was created, not the activity's current item.
        Audio281642.showTrackInfo(this$0, item, trackinfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 keep the text on the activity; other error codes are dropped.
        if (i == -3 || i == -1) {
            this$0.lastHtml = s;
        }
    }
}
