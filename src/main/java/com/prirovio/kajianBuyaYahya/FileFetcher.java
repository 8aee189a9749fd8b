/*
 * Opens an HttpURLConnection, refuses non-2xx statuses and the listed MIME types, then copies the
 * body to the file while reporting progress to the listener at fixed byte steps. The listener gets
 * the total size, sets the chunk size, and may stop at any report; a stop returns normally rather
 * than throwing. The inner finally closes both streams and deletes an unfinished file, and the
 * outer one disconnects.
 */
package com.prirovio.kajianBuyaYahya;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file with an HTTP GET. Every failure is an IOException whose message says
 * what went wrong; the downloader broadcasts that message as its error.
 */
public final class FileFetcher {

    /**
     * Told the size of a transfer and its progress, and asked on every report whether to stop.
     */
    public interface ProgressListener {
        /**
         * Bytes between two progress reports; asked after setTotalBytes.
         */
        int getChunkSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytesTransferred);

        /**
         * The Content-Length of the response, or 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads uri into outputFile. A response whose MIME type is in unacceptableMimeTypes is
     * refused before anything is written. A transfer stopped by the listener, or broken off by an
     * error, leaves no partial file behind, so an existing file is always a whole download.
     */
    public static void fetch(String uri, File outputFile, String httpAcceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // 15 s to connect and 30 s per read; a stalled server ends in a
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (httpAcceptHeader != null) {
                connection.setRequestProperty("Accept", httpAcceptHeader);
            }
            int status = connection.getResponseCode();
            // Only 2xx passes; a 404 throws "HTTP 404 Not Found: " followed by the uri.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the part before the first ";" is compared, in lower case, so "Text/HTML"
                // matches "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the size is unknown, and it is raised to 0 here.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long chunkSize = listener.getChunkSize();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            // Opening the output creates or truncates the file before any byte arrives.
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[8192];
                long transferred = 0;
                // Reads stop at each chunk boundary, so reports fall on whole multiples of the
                // chunk size.
                long nextReport = chunkSize;
                int count;
                // Each read is capped at the bytes left in the current chunk, so transferred lands
                // exactly on every boundary. With chunk size 10000 a 25000-byte body reports 10000
                // and 20000 in the loop, and 25000 after it because 25000 > 20000. A 20000-byte
                // body gets no extra report, since 20000 > 20000 is false.
                while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - transferred))) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (transferred == nextReport) {
                        nextReport += chunkSize;
                        // A stop here returns with complete still false, so the finally deletes
                        // the file.
                        if (listener.onProgress(transferred)) return;
                    }
                }
                // The last, shorter chunk is reported too, so a stop that comes late still
                // removes the file.
                if (transferred > nextReport - chunkSize && listener.onProgress(transferred)) return;
                // Set only once the final report lets the transfer stand, so an error or a stop
                // leaves it false.
                complete = true;
            } finally {
                out.close();
                in.close();
                // Also runs when a read or write throws, so a broken transfer removes its partial
                // file before the exception propagates.
                if (!complete) outputFile.delete();
            }
        } finally {
            // Runs on every path, including a thrown status or content-type check, so the
            // connection is always released.
            connection.disconnect();
        }
    }
}
