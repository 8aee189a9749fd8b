package com.prirovio.kajianBuyaYahya;

/**
 * @see TrackDetailsListener
 */
final class Audio281642$17 implements TrackDetailsListener {

    final Audio281642 this$0;
    final AudioItem item;

    Audio281642$17(Audio281642 audio281642, AudioItem audioitem) {
        this.this$0 = audio281642;
        this.item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio281642.clearTrackInfoState(this$0);
        this$0.trackTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track never carry
        // over. The shoutcast text is always cleared.
        if (trackdetails != null) {
            this$0.trackArtist = trackdetails.artist;
            this$0.trackAlbum = trackdetails.album;
            this$0.trackYear = trackdetails.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio281642.refreshTrackInfoDisplay(this$0);
        // The flag is set before the menu update so the menu reflects the track-info view.
        this$0.showingTrackInfo = true;
        Audio281642.updateTrackInfoMenu(this$0);
        this$0.showDialog(2);
    }
}
