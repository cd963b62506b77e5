/*
 * Downloads one URI per queued intent to a file path, reporting each stage through local
 * broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. Each broadcast carries the
 * extras of the intent that asked for the work. onHandleIntent runs the download on the
 * IntentService worker thread, one intent at a time. onStartCommand runs on the main thread first
 * and handles CANCEL requests by setting the shared cancelled flags. The flags, sourceUri and
 * timestamp are shared between the two threads, which is why the fields are volatile.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Set in onCreate, so it exists before any broadcast helper runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read by the worker after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and source of the download that onHandleIntent most recently started;
     * onStartCommand matches CANCEL requests against them.
     */
    private volatile long timestamp;
    private volatile String sourceUri;
    
    /**
     * Replaced for each download and kept in a field so a cancel arriving on another thread can
     * flag the transfer in progress.
     */
    ProgressListener progressListener;
    
    /**
     * Passed to HttpUtils.downloadToFile, which gets the total size, the buffer size and progress
     * callbacks through it; onProgress hands the cancel flag back to that caller.
     */
    final class ProgressListener implements HttpUtils.DownloadListener
    {
        private String fromUri;
        private Intent originalIntent;
        
        private long totalBytes;
        /**
         * Set from outside the listener, by onStartCommand or onDestroy.
         */
        boolean cancelled;
        
        ProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        
        @Override
        public final void setTotalBytes(long bytes)
        {
            totalBytes = bytes;
        }
        
        @Override
        public final int getBufferSize()
        {
            // Five percent of the total size, but never below 2 MiB: a 100 MiB file gives 5 MiB, a
            // 10 MiB file gives 0.5 MiB and so falls back to 2 MiB, and an unknown total of 0 also
            // gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }
        
        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }
    
    public FileDownloader()
    {
        super("FileDownloader");
    }
    
    /**
     * Each broadcast helper copies the request's extras first, so receivers can tell the downloads
     * apart, then sets its own keys, which replace any request extras that have the same names.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);            
        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ERROR_MESSAGE", errorMessage);            

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);            

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);            
        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.PROGRESS_BYTES", progressBytes);            
        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TOTAL_BYTES", totalBytes);            

        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns the target file on success, or an existing file when overwrite is false. Returns
     * null when fromUri or toPath is null, or after an IOException has been turned into an ERROR
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptedMIMETypes, Collection<String> unacceptableMIMETypes, boolean overwrite, Intent originalIntent)
    {
        File toFile = null;
        
        if ((fromUri != null) && (toPath != null))
        {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from fromUri. If none can be found, the
            // IllegalArgumentException is not an IOException, so it escapes the catch below.
            if (toFile.isDirectory())
            {
                String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));            
                toFile = new File(toFile, guessedFileName);
            }

            // An existing file is kept as is: no DOWNLOADING broadcast and no Wi-Fi lock, and
            // onHandleIntent then reports it as DOWNLOADED.
            if ((!overwrite) && (toFile.exists()))
                return toFile;
            
            // Holds the Wi-Fi radio on for the transfer so the connection is not dropped while the
            // device is idle.
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try
            {
                if (wifiLock != null)
                {
                    // Without reference counting, the single release in finally frees the lock no
                    // matter how often acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        // If acquire is not supported, the error is only logged and the download
                        // goes on without the lock.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                // The absolute path is the file actually written to, which differs from TO_PATH
                // when TO_PATH names a directory.
                String filePath = toFile.getAbsolutePath(); 

                //Broadcast DOWNLOADING event
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());

                broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);            
                broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", filePath);            

                broadcastManager.sendBroadcast(broadcastIntent);
                
                //Download whatever
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));

                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");

                HttpURLConnection con = HttpUtils.openConnection(fromUri, acceptedMIMETypes, null,
                        30000, 60000);
                if (con != null)
                {
                    // FileNotFoundException is an IOException, so a refused content type ends in
                    // the catch below as an ERROR broadcast.
                    if (unacceptableMIMETypes != null)
                        if (HttpUtils.hasContentType(con, unacceptableMIMETypes))
                            throw new FileNotFoundException("Unacceptable content-type.");
                    
                    HttpUtils.downloadToFile(con, toFile, progressListener);
                }
                return toFile;
            } catch (IOException e)
            {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally
            {
                if ((wifiLock != null) && (wifiLock.isHeld()))
                    wifiLock.release();
            }
        }
        
        return null;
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
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((action != null) && (action.equals("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.action.CANCEL")))
            {
                String fromUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean okToProceed = false;
                // A zero on either side skips the check. With a running download stamped 1000, a
                // cancel stamped 900 is ignored, while 1000 or 1200 goes ahead.
                if ((intentTimestamp == 0) || (timestamp == 0))
                    okToProceed = true;
                else
                    if (intentTimestamp >= timestamp)
                        okToProceed = true;

                // A cancel with no FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty, must equal the current sourceUri and must pass the timestamp check.
                if ((fromUri == null)
                        || ((fromUri.length() > 0) 
                                && (fromUri.equals(sourceUri))
                                && okToProceed))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    
                    // Uses the current sourceUri but the cancel intent's extras. onHandleIntent
                    // may send another CANCELLED once downloadFile returns.
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        
        // Every intent is passed on, CANCEL requests included, so they are also queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set before downloading so cancel requests are matched against this download and not the
        // one before it.
        sourceUri = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH");
        String acceptedMIMETypes = intent.getStringExtra("com.sampledev.djanjingbanget.tiktokviral.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMIMETypes = intent.getStringArrayListExtra("com.sampledev.djanjingbanget.tiktokviral.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.sampledev.djanjingbanget.tiktokviral.extra.OVERWRITE", true);

        // Missing source or target ends the request with an ERROR broadcast and no download.
        if ((sourceUri == null) || (toPath == null)) 
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        else
        {
            File tFile = downloadFile(sourceUri, toPath, acceptedMIMETypes, unacceptableMIMETypes, overwrite, intent);
            
            // Cancellation wins even when a file came back. With parameters already checked, a
            // null file here means downloadFile has already sent ERROR.
            if (cancelled)
                broadcastCancelled(sourceUri, intent);
            else
                if (tFile != null)
                    broadcastDownloaded(sourceUri, tFile.getAbsolutePath(), intent);
        }
    }

    /**
     * TO_PATH is replaced with the absolute path of the file that was written.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.sampledev.djanjingbanget.tiktokviral.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.FROM_URI", fromUri);            
        broadcastIntent.putExtra("com.sampledev.djanjingbanget.tiktokviral.extra.TO_PATH", toPath);            

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
