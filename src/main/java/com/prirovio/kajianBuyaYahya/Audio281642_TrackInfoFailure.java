/*
 * A Runnable bound to one Audio281642 that ends a track-info request which found nothing: unlike
 * the fallback, it opens no dialog 2 and changes no field.
 */
package com.prirovio.kajianBuyaYahya;

import android.widget.Toast;

final class Audio281642_TrackInfoFailure implements Runnable {

    final Audio281642 activity;

    Audio281642_TrackInfoFailure(Audio281642 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and reports with a long toast; the track-info fields are
        // left untouched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
