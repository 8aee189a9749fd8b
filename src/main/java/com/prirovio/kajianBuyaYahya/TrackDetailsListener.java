/*
 * Callback that receives a track's tags once they have been read.
 */
package com.prirovio.kajianBuyaYahya;

interface TrackDetailsListener {

    /**
     * @param details the track's tags, or null when there are none
     */
    void onTrackDetails(TrackDetails details);
}
