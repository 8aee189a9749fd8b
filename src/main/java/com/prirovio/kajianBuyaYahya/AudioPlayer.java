/*
 * A MediaPlayer subclass whose hasCapability lets callers check whether seeking makes sense for
 * the loaded media before offering it.
 */
package com.prirovio.kajianBuyaYahya;

import android.media.MediaPlayer;

/**
 * The MediaPlayer an AudioService plays through. It also tells what the loaded media allows.
 */
public class AudioPlayer extends MediaPlayer {

    public enum MediaCapability {
        SEEK_TO
    }

    /**
     * SEEK_TO needs a known duration, which live streams do not report. Ask only once the player
     * is prepared, as in any other state the player reports an error instead of a duration.
     */
    public boolean hasCapability(MediaCapability capability) {
        return capability == MediaCapability.SEEK_TO && getDuration() > 0;
    }
}
