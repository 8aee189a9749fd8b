package com.prirovio.kajianBuyaYahya;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads files in the background.
 * To download a single file, send an Intent to this service with values put in the same keys as the extra constants.
 * To receive progress updates and other status from this service,
 * register a BroadcastReceiver with the local broadcast manager for one or more broadcast actions.
 *
 * To cancel a download, send a command with the action COMMANDACTION_CANCEL and the FROM_URI extra of the
 * download to be cancelled. With no FROM_URI extra, the current download is cancelled.
 */
public class FileDownloader extends IntentService
{
  /** The command action that cancels a download. */
  public static final String COMMANDACTION_CANCEL =
     "com.prirovio.kajianBuyaYahya.FileDownloader.action.CANCEL";

  /** The file download completed broadcast action. The FROM_URI extra contains the downloaded resource,
   * and the TO_PATH extra contains the local path where the download has been saved.
   */
  public static final String BROADCASTACTION_DOWNLOADED =
     "com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADED";

  /** The file download started broadcast action. The FROM_URI extra contains the url being downloaded,
   * and the TO_PATH extra contains the local path where the url will be downloaded to.
   */
  public static final String BROADCASTACTION_DOWNLOADING =
     "com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.DOWNLOADING";

  /** The file download progress broadcast action. The FROM_URI extra contains the url being downloaded.
   * The PROGRESS_BYTES extra contains how much has currently been downloaded, while the TOTAL_BYTES
   * extra contains the total amount to be downloaded.
   * Progress chunks are 5% of the total size or 2 megabytes, whichever is larger.
   */
  public static final String BROADCASTACTION_PROGRESS =
     "com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.PROGRESS";

  /** The file download error broadcast action. The FROM_URI extra will contain the download URI, and the
   * ERROR_MESSAGE contains a message that provides some detail about this error.
   */
  public static final String BROADCASTACTION_ERROR =
     "com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.ERROR";

  /** The file download cancelled broadcast action. The FROM_URI extra contains the download URI. */
  public static final String BROADCASTACTION_CANCELLED =
     "com.prirovio.kajianBuyaYahya.FileDownloader.broadcast.CANCELLED";

  /** The extra value that contains the url for the requested file download. */
  public static final String EXTRA_FROM_URI =
     "com.prirovio.kajianBuyaYahya.extra.FROM_URI";

  /** The extra value that contains the path to save the file to. */
  public static final String EXTRA_TO_PATH =
     "com.prirovio.kajianBuyaYahya.extra.TO_PATH";

  /** The extra value that contains the HTTP Accept header for this request. */
  public static final String EXTRA_ACCEPT_HEADER =
     "com.prirovio.kajianBuyaYahya.extra.ACCEPT_HEADER";

  /** The extra value that contains any MIME types that should not be accepted. */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
     "com.prirovio.kajianBuyaYahya.extra.UNACCEPTABLE_MIME_TYPES";

  /** Whether to overwrite an existing file. By default, always overwrite. */
  public static final String EXTRA_OVERWRITE = "com.prirovio.kajianBuyaYahya.extra.OVERWRITE";

  /** The extra value that contains the progress in bytes for the requested file download. */
  public static final String EXTRA_PROGRESS_BYTES =
     "com.prirovio.kajianBuyaYahya.extra.PROGRESS_BYTES";

  /** The extra value that contains the total size in bytes for the requested file download. */
  public static final String EXTRA_TOTAL_BYTES =
     "com.prirovio.kajianBuyaYahya.extra.TOTAL_BYTES";

  /** The extra value that contains an error message. */
  public static final String EXTRA_ERROR_MESSAGE =
     "com.prirovio.kajianBuyaYahya.extra.ERROR_MESSAGE";

  /** The extra value that contains the time at which the command was issued, as a long value.
   * A cancel command older than the current download is ignored.
   */
  public static final String EXTRA_TIMESTAMP = "com.prirovio.kajianBuyaYahya.extra.TIMESTAMP";

  /**
   * Set in onCreate, before any intent is handled, so every broadcast helper can rely on it.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Volatile because cancel commands arrive on the main thread while the download runs on the
   * IntentService worker thread.
   */
  private volatile boolean cancelled;
  /* Timestamp of the download currently processing. */
  private volatile long timestamp;
  /* The URI of the download currently processing. */
  private volatile String currentUri;
  /**
   * Replaced for each download; cancel paths flag it as well so the fetch in progress sees the
   * cancel through onProgress.
   */
  volatile DownloadProgressListener listener;

  public FileDownloader()
   {
      super("FileDownloader");
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
     // Flag both the service and the active listener so a fetch still running on the worker thread
     // stops reporting progress.
     cancelled = true;
     if (listener != null) listener.cancelled = true;

     super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
     if (intent != null)
     {
       String action = intent.getAction();
       if (action != null)
       {
         if (action.equals(COMMANDACTION_CANCEL))
         {
           final String uri = intent.getStringExtra(EXTRA_FROM_URI);

           // check if an old cancel was issued out of order, and simply ignore it if so
           boolean commandTimestampOkay = true;
           // A timestamp of 0 means none was supplied, and the staleness check runs only when both
           // sides have one. A cancel stamped 100 while the current download is stamped 200 is
           // ignored.
           long commandTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
           if (commandTimestamp != 0 && timestamp != 0)
            if (commandTimestamp < timestamp) commandTimestampOkay = false;

           // A cancel with no FROM_URI stops whatever is current. Otherwise the URI must equal the
           // current one exactly and the command must not be stale. An empty URI never cancels.
           if (uri == null || (uri.length()>0 && uri.equals(currentUri) && commandTimestampOkay))
           {
             cancelled = true;
             if (listener != null) listener.cancelled = true;
             // currentUri may still be null here if no download has started yet.
             broadcastCancelled(currentUri, intent);
             // stopSelf() with no start id stops the whole service, so queued downloads end too.
             stopSelf();
           }
         }
       }
     }

     // Every intent is handed to IntentService, which queues it for onHandleIntent; a cancel
     // command was acted on above, so onHandleIntent passes it over.
     return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
     if (COMMANDACTION_CANCEL.equals(intent.getAction())) return;
     // Runs on the worker thread, one intent at a time; these fields let onStartCommand match a
     // cancel to this download.
     currentUri = intent.getStringExtra(EXTRA_FROM_URI);
     timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
     String toPath = intent.getStringExtra(EXTRA_TO_PATH);
     String httpAcceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
     ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
     // Missing OVERWRITE means overwrite.
     boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,true);

     if (currentUri != null && toPath != null) {
       File downloaded = downloadFile(currentUri, toPath, httpAcceptHeader, unacceptableMimeTypes, overwrite, intent);
       // Cancellation is checked first, so a cancelled download reports CANCELLED even when a file
       // object was returned.
       if (cancelled) broadcastCancelled(currentUri, intent);
       else if (downloaded!=null) broadcastDownloaded(currentUri, downloaded.getAbsolutePath(), intent);
     } else
       broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
   }

   private @Nullable File downloadFile(final @Nullable String uri, final @Nullable String toPath,
                                       final @Nullable String httpAcceptHeader, final @Nullable Collection<String> unacceptableMimeTypes,
                                       final boolean overwrite, final @Nullable Intent originalIntent)
   {
     if (uri == null || toPath == null) return null;
     File outputFile = new File(toPath);
     // For a directory target the name comes from the URL, e.g. ".../talk.mp3" saves as "talk.mp3"
     // inside that directory.
     if (outputFile.isDirectory())
     {
       String filename = URLUtil.guessFileName(uri, null, null);
       if (filename != null) outputFile = new File(outputFile, filename);
       else throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
     }
     // An existing file is returned without fetching, so the caller broadcasts DOWNLOADED with no
     // DOWNLOADING or PROGRESS before it.
     if (!overwrite && outputFile.exists()) return outputFile;

     // hold a wifi lock while downloading
     WifiManager.WifiLock wlock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

     try
     {
       if (wlock != null)
       {
         // Not reference counted, so the single release in finally frees the lock however it was
         // acquired.
         wlock.setReferenceCounted(false);
         try
         {
           // If acquiring is unsupported the download still goes ahead without the lock.
           wlock.acquire();
         } catch (UnsupportedOperationException e)
         {
           e.printStackTrace();
         }
       }

       String outputPath = outputFile.getAbsolutePath();
       broadcastDownloading(uri, outputPath, originalIntent);

       // The listener gets its own copy of the intent, so its progress broadcasts carry the
       // caller's extras.
       this.listener = new DownloadProgressListener(uri, new Intent(originalIntent));
       FileFetcher.fetch(uri, outputFile, httpAcceptHeader, unacceptableMimeTypes, this.listener);
       return outputFile;
     } catch (IOException e)
     {
       e.printStackTrace();
       broadcastError(uri, e.getMessage(), originalIntent);
     } finally
     {
       // isHeld guards the case where acquire failed or was never reached.
       if (wlock != null && wlock.isHeld())
       {
         wlock.release();
       }
     }
     return null;
   }

  private void broadcastDownloading(String uri, String toPath, Intent originalIntent) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCASTACTION_DOWNLOADING);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The caller's extras are copied first, so FROM_URI and TO_PATH below overwrite any same-named
    // values while keys like TIMESTAMP pass through.
    if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
    broadcast.putExtra(EXTRA_FROM_URI, uri);
    broadcast.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastDownloaded(String uri, String toPath, Intent originalIntent) {
     Intent broadcast = new Intent();
     broadcast.setAction(BROADCASTACTION_DOWNLOADED);
     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
     if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
     broadcast.putExtra(EXTRA_FROM_URI, uri);
     broadcast.putExtra(EXTRA_TO_PATH, toPath);
     broadcastManager.sendBroadcast(broadcast);
   }

  private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCASTACTION_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
      broadcast.putExtra(EXTRA_FROM_URI, uri);
      broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
      broadcastManager.sendBroadcast(broadcast);
    }

   private void broadcastCancelled(String uri, Intent originalIntent) {
     Intent broadcast = new Intent();
     broadcast.setAction(BROADCASTACTION_CANCELLED);
     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
     if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
     broadcast.putExtra(EXTRA_FROM_URI, uri);
     broadcastManager.sendBroadcast(broadcast);
   }

   /** Class that listens to FileFetcher. **/
  final class DownloadProgressListener implements FileFetcher.ProgressListener
  {
    private String uri;
    private Intent originalIntent;
    private long totalBytes;
    // Set on the main thread by a cancel, read on the worker thread by onProgress.
    volatile boolean cancelled;

    DownloadProgressListener(String uri, Intent originalIntent)
    {
      this.uri = uri;
      this.originalIntent = originalIntent;
    }

    @Override /** {@inheritDoc} **/
    public final int getChunkSize()
    {
      // we'll use 5% of totalBytes for a chunk, or 2MB, whichever is the most
      return Math.max((int) (0.05 * totalBytes), 2097152);
    }

    @Override /** {@inheritDoc} **/
    public final boolean onProgress(long bytesTransferred)
    {
      // did we get an action that said to cancel?
      if (!cancelled) broadcastProgress(uri, bytesTransferred, totalBytes, originalIntent);
      // No progress is broadcast once cancelled; the flag is returned to the fetcher on every
      // call.
      return cancelled;
    }

    @Override /** {@inheritDoc} **/
    public final void setTotalBytes(long totalBytes)
    {
      this.totalBytes = totalBytes;
    }
  }

   private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent originalIntent)
   {
     Intent broadcast = new Intent();
     broadcast.setAction(BROADCASTACTION_PROGRESS);
     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
     if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
     broadcast.putExtra(EXTRA_FROM_URI, uri);
     broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
     broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
     broadcastManager.sendBroadcast(broadcast);
   }
}
