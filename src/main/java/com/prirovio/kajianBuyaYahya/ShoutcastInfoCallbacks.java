/*
 * The two outcomes of a Shoutcast lookup, delivered on the main thread from the loader's
 * onPostExecute: a TrackInfo or a failure code.
 */
package com.prirovio.kajianBuyaYahya;

/**
 * What ShoutcastInfoLoader reports.
 */
interface ShoutcastInfoCallbacks {

    void onResult(TrackInfo info);

    /**
     * @param statusCode the HTTP status code of the status page, -1 for an I/O error, or -3 for
     *                   a page that doesn't parse
     */
    void onFailure(int statusCode);
}
