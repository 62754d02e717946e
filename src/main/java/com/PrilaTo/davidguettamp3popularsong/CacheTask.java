package com.PrilaTo.davidguettamp3popularsong;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The base of the track-info tasks that the screens keep while dialog 3 shows and cancel with
 * cancel(true). The work runs in the background; the result is delivered in onPostExecute on the
 * main thread, which AsyncTask skips once the task is cancelled.
 */
public abstract class CacheTask extends AsyncTask<Object, Void, Object> {
    private static final int TIMEOUT_MILLIS = 15000;

    /** Receives stream data (Downloads); null for the file tasks. */
    final Downloads.Listener listener;
    /** Receives the tags of a file (TrackInfoTask, DownloadTask); null for Downloads. */
    final InfoCallback callback;

    CacheTask(Downloads.Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    CacheTask(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * The result is a TrackMetadata for a task with an InfoCallback, a TrackData otherwise.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onTrackInfo((TrackMetadata) result);
        } else if (listener != null) {
            listener.onTrackData((TrackData) result);
        }
    }

    /**
     * Opens a web address with timeouts, so a silent server cannot keep dialog 3 open for good.
     */
    static URLConnection open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
