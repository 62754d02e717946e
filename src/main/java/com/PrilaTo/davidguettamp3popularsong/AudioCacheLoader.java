/*
 * Loads one cache index file per intent on the service's worker thread and reports the outcome
 * through LocalBroadcastManager. onHandleIntent checks the FILENAME extra, then that the file
 * exists, then parses it into a fresh AudioCacheMap sized by
 * AudioCacheService.getInitialCacheSize(); only a successful, uncancelled parse is registered. The
 * cancelled flag is written by onDestroy and read by the worker, so it is volatile so that the
 * worker sees the write.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file (FILENAME, in the app's files) into a new AudioCacheMap and registers
 * it with AudioCacheService under that name, then reports LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED. Each broadcast carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent produces no broadcast, since there is no request to echo back.
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }

        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getInitialCacheSize(), null);
        try {
            // load fills only this new map, so a failed parse leaves every registered cache
            // untouched.
            cache.load(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        // Checked only after parsing, so a cancelled load still reads the whole file but is never
        // registered.
        if (cancelled) {
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.CANCELLED", intent);
            return;
        }
        AudioCacheService.registerCache(filename, cache);
        broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.LOADED", intent);
    }

    @Override
    public void onDestroy() {
        // Set before super, so a load still running reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Each result echoes FILENAME and MERGE_AND_DELETE (false when absent) from the request, so a
     * receiver can tell which file the result belongs to.
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME",
                request.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME"));
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
