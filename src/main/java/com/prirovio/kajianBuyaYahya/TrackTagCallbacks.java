/*
 * The two outcomes of reading a file's embedded title, delivered on the main thread.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * What AssetInfoLoader and UrlInfoLoader report: the info of the file's embedded title, or a
 * failure when the file can't be read.
 */
interface TrackTagCallbacks {

    void onResult(TrackInfo info);

    void onFailure();
}
