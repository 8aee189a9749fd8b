package com.prirovio.kajianBuyaYahya;

/**
 * Fallback when no details are available: shows only the item's title and description, with every
 * other field blanked.
 */
final class Audio281642$18 implements Runnable {

    final Audio281642 this$0;
    final AudioItem item;

    Audio281642$18(Audio281642 audio281642, AudioItem audioitem) {
        this.this$0 = audio281642;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it never stays on screen under dialog 2.
        this$0.removeDialog(3);
        Audio281642.clearTrackInfoState(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio281642.refreshTrackInfoDisplay(this$0);
        // The flag is set before the menu update so the menu reflects the track-info view.
        this$0.showingTrackInfo = true;
        Audio281642.updateTrackInfoMenu(this$0);
        this$0.showDialog(2);
    }
}
