/*
 * Fills the activity's track-info fields from the details found for one playlist item, then shows
 * the track-info dialog in place of whatever an earlier track left.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * @see TrackDetailsListener
 */
final class Audio281642_TrackDetailsListener implements TrackDetailsListener {

    final Audio281642 activity;
    final AudioItem item;

    Audio281642_TrackDetailsListener(Audio281642 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio281642.clearTrackInfoState(activity);
        // The title and description always come from the item given at construction; only artist,
        // album and year come from details.
        activity.trackTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track never carry
        // over. The shoutcast text is always cleared.
        if (details != null) {
            activity.trackArtist = details.artist;
            activity.trackAlbum = details.album;
            activity.trackYear = details.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The display is refreshed only after every field is set, so it never shows a mix of old
        // and new values.
        Audio281642.refreshTrackInfoDisplay(activity);
        // The flag is set before the menu update so the menu reflects the track-info view.
        activity.showingTrackInfo = true;
        Audio281642.updateTrackInfoMenu(activity);
        activity.showDialog(2);
    }
}
