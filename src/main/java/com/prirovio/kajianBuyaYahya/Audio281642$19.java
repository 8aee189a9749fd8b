package com.prirovio.kajianBuyaYahya;

import android.widget.Toast;

final class Audio281642$19 implements Runnable {

    final Audio281642 this$0;

    Audio281642$19(Audio281642 audio281642) {
        this.this$0 = audio281642;
    }

    @Override
    public final void run() {
        // Failure path: closes dialog 3 and reports with a long toast; the track-info fields are
        // left untouched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
