/*
 * Downloads one file per queued request on the IntentService worker thread and reports each step
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) that carries the
 * request's own extras. onHandleIntent reads the extras and calls downloadFile, which holds a
 * Wi-Fi lock around Downloader.download and hands it a DownloadProgressListener. A CANCEL intent
 * is handled first in onStartCommand on the main thread: it matches the running request through
 * the volatile fromUri and timestamp fields and sets the cancelled flags. The worker sees those
 * flags through the listener's onProgress result and again after downloadFile returns.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Assigned in onCreate, so every broadcast method relies on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a matching CANCEL or by onDestroy, and read by the worker,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Source URI and timestamp of the request the worker is handling; onStartCommand compares a
     * CANCEL against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download, replaced for each one, so a cancel can reach a transfer
     * already in progress.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the download succeeds, or when the file exists and overwrite is
     * false. Returns null on a null argument or an IOException, after broadcasting ERROR for the
     * latter; an undeterminable file name throws instead.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parentIntent) {
        File result = null;

        if (fromUri != null) {
            if (toPath != null) {
                File targetFile = new File(toPath);

                if (targetFile.isDirectory()) {
                    String filename = URLUtil.guessFileName(fromUri, null, null);
                    if (filename == null)
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                    targetFile = new File(targetFile, filename);
                }

                // Nothing is broadcast here; onHandleIntent still reports DOWNLOADED for the
                // existing file.
                if (!overwrite && targetFile.exists())
                    return targetFile;

                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio on during the transfer; with reference
                // counting off, the single release in finally undoes the acquire.
                WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        lock.setReferenceCounted(false);

                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFilename = targetFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The caller's extras are copied first so that the FROM_URI and TO_PATH set
                    // below replace them; TO_PATH becomes the resolved absolute path.
                    if (parentIntent != null)
                        intent.putExtras(parentIntent.getExtras());
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
                    intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH", toFilename);
                    broadcastManager.sendBroadcast(intent);

                    // The listener gets a copy of the request so that its PROGRESS broadcasts
                    // carry the same extras.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(parentIntent));

                    Downloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // This is set even if the transfer ended through a cancel; onHandleIntent
                    // checks cancelled before using it.
                    result = targetFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), parentIntent);
                } finally {
                    if (lock != null && lock.isHeld())
                        lock.release();
                }
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            intent.putExtras(parentIntent.getExtras());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            intent.putExtras(parentIntent.getExtras());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the worker can abandon it when the service is torn down.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. The fields are set before downloading so that a CANCEL
        // arriving meanwhile can be matched; a missing timestamp reads as 0.
        fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.PrilaTo.davidguettamp3popularsong.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.PrilaTo.davidguettamp3popularsong.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            // download file
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel takes priority even when downloadFile returned a file.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (downloadedFile != null) {
                Intent downloadIntent = new Intent();
                downloadIntent.setAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.DOWNLOADED");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    downloadIntent.putExtras(intent.getExtras());
                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadIntent);
            }
        } else if (!"com.PrilaTo.davidguettamp3popularsong.FileDownloader.action.CANCEL".equals(intent.getAction()))
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.PrilaTo.davidguettamp3popularsong.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");
                long time = intent.getLongExtra("com.PrilaTo.davidguettamp3popularsong.extra.TIMESTAMP", 0);
                // Cancels unless both timestamps are set and the cancel is older, e.g. running
                // 1000: a cancel at 900 is ignored, while 0, 1000 or 1200 all match.
                boolean stamp = (time == 0 || timestamp == 0 || time >= timestamp);

                // a null uri cancels any download -or- uri must match and timestamp must not be older
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && stamp)) {
                    cancelled = true;

                    // The worker reports CANCELLED once the flagged download returns.
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    // Stopping the service also leads to onDestroy, which sets the same flags
                    // again.
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is still queued, so the service stops as usual once its
        // queue is done; onHandleIntent passes a CANCEL over.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Feeds the downloader its reporting interval, receives the total size and turns progress into
     * PROGRESS broadcasts, carrying the cancel flag back to the download loop.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressIntervalBytes() {
            // Reports every 5% of the total, but never more often than every 2 MiB: 100 MiB gives
            // 5 MiB, while 10 MiB gives 512 KiB and is raised to 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long downloaded) {
            // Broadcasts stop once cancelled; the return value tells the caller that the download
            // was cancelled.
            if (!cancelled)
                broadcastProgress(fromUri, downloaded, totalBytes, intent);

            return cancelled;
        }

        private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent parentIntent) {
            Intent intent = new Intent();
            intent.setAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (parentIntent != null)
                intent.putExtras(parentIntent.getExtras());
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PROGRESS_BYTES", downloadedBytes);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
