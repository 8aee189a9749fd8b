/*
 * Runs on the activity it was built with and shows the track-info dialog using only what the
 * playlist item itself carries.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * Fallback when no details are available: shows only the item's title and description, with every
 * other field blanked.
 */
final class Audio281642_TrackInfoFallback implements Runnable {

    final Audio281642 activity;
    final AudioItem item;

    Audio281642_TrackInfoFallback(Audio281642 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, so it never stays on screen under dialog 2.
        activity.removeDialog(3);
        // The steps below match Audio281642_TrackDetailsListener's null-details case in content
        // and order, so both paths leave the activity in the same state.
        Audio281642.clearTrackInfoState(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio281642.refreshTrackInfoDisplay(activity);
        // The flag is set before the menu update so the menu reflects the track-info view.
        activity.showingTrackInfo = true;
        Audio281642.updateTrackInfoMenu(activity);
        activity.showDialog(2);
    }
}
