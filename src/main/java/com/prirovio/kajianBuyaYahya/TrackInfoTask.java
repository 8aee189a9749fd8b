package com.prirovio.kajianBuyaYahya;

import android.os.AsyncTask;

/**
 * The one type Audio281642 keeps of its running track-info loader, whatever the loader reads
 * from: infoTask.cancel(true) stops it, and a cancelled loader reports nothing. The loaders
 * report in onPostExecute, on the main thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
}
