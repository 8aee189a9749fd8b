/*
 * Fetches a Shoutcast status page on the AsyncTask worker thread and turns it into a TrackInfo.
 * doInBackground records in statusCode why it failed, and onPostExecute, on the main thread,
 * passes either the info or that code to the callbacks. statusCode is written before the result is
 * returned, so it is settled by the time onPostExecute reads it. parse is static and can be tested
 * on its own.
 */
package com.prirovio.kajianBuyaYahya;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the status page 7.html of a live stream's Shoutcast server (same scheme, host and port as
 * the stream). Its body is one comma-separated line: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title, e.g.
 * "3,1,9,100,2,128,Artist - Title". The title is last, so any commas in it are kept.
 */
final class ShoutcastInfoLoader extends TrackInfoTask<String> {

    private final ShoutcastInfoCallbacks callbacks;

    /** Why the lookup failed: the HTTP status code, -1 for an I/O error, -3 for a bad page. */
    private int statusCode;

    ShoutcastInfoLoader(ShoutcastInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server answers clients that don't look like a browser with the stream
            // itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                statusCode = connection.getResponseCode();
                // Any other status, e.g. 404, is itself the failure code reported.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // yields the empty string, which parse rejects.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                TrackInfo info = parse(scanner.hasNext() ? scanner.next() : "");
                in.close();
                if (info == null) {
                    statusCode = -3;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed url, since MalformedURLException is an IOException.
            statusCode = -1;
            return null;
        }
    }

    /**
     * Returns null for a page whose text (tags stripped) has fewer than seven fields or a
     * non-number among the first six.
     */
    static TrackInfo parse(String page) {
        // Tags are stripped first, then the limit of 7 keeps any commas of the title in the last
        // field: "<body>3,1,9,100,2,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The title is kept untrimmed; only the six numbers are trimmed before parsing.
            TrackInfo info = new TrackInfo(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callbacks.onResult(info);
        } else {
            callbacks.onFailure(statusCode);
        }
    }
}
