/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from the extras. It places a copy of the audio in the public
 * folder for that type, inserts a MediaStore row flagged for that type and makes the new row the
 * default. Any exception on the way turns the reply into ERROR, and one broadcast is sent per
 * request either way. As a FileFetcher.ProgressListener it takes no progress reports.
 */
package com.prirovio.kajianBuyaYahya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * matching public folder, registered with the MediaStore as that kind of sound and set as the
 * default. Audio281642 has already refused live streams, missing storage and missing rights.
 * Replies with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService implements FileFetcher.ProgressListener {

    /**
     * Prefixes both the extra names and the two reply actions, so senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.prirovio.kajianBuyaYahya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String reply = PREFIX + "RINGTONE_SET";
        try {
            // TYPE_RINGTONE picks the ringtones folder and TYPE_NOTIFICATION the notifications
            // folder; any other value, alarm included, picks the alarms folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            // The result is not checked. If the folder cannot be made, the copy below throws and
            // the reply is ERROR.
            dir.mkdirs();
            // Named after the last path segment of the item's uri, so a uri ending in
            // /audio/talk.mp3 gives talk.mp3. An earlier copy with that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // An asset is read from its playlist's folder. A remote file is copied from the audio
            // cache the lists share when it is there (the fetcher leaves only whole files), and
            // is otherwise downloaded straight into place.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            File cached = new File(cache != null ? cache.getFilePath(item.uri) : "");
            // For an asset with a folder, the asset path is folder/uri, e.g.
            // Podcast30936/talk.mp3; without a folder, the uri itself is the asset path.
            if (item.isAsset())
                copy(getAssets().open(folder != null ? folder + "/" + item.uri : item.uri), file);
            else if (cached.isFile())
                copy(new FileInputStream(cached), file);
            else
                FileFetcher.fetch(item.uri, file, "audio/*", Collections.singleton("text/html"), this);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            // The item's title when it has one, otherwise the file name, e.g. talk.mp3.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            // The MIME type comes from the file's extension; for an extension the map does not
            // know, the value put is null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // Only the flag matching type is true; a type that is none of the three leaves all
            // three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A file set before is registered again: its old row goes first, as the MediaStore
            // keeps one row per path.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri sound = getContentResolver().insert(table, values);
            // A null Uri from insert is turned into an IOException, so it ends in the same ERROR
            // reply as every other failure.
            if (sound == null)
                throw new IOException("MediaStore refused " + path);
            // Without the right to write system settings this throws, and the reply is ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (Exception e) {
            e.printStackTrace();
            reply = PREFIX + "ERROR";
        }
        // Sent after the try, so the caller gets a reply whether or not the steps succeeded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }

    /**
     * A download runs to its end in one chunk, with nothing to report on the way.
     */
    @Override
    public int getChunkSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean onProgress(long bytesTransferred) {
        return false;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
    }

    /**
     * Copies in to file in 8 KB blocks and closes both streams even when a read or write fails;
     * the caller hands over ownership of in.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
