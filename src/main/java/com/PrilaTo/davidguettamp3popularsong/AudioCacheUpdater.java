package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has selected. The cache registered under that name is
 * updated, or else the file is read; then the file is written. Reports SAVED, ERROR or CANCELLED,
 * each with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.KEY");
        String path = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getInitialCacheSize(), null);
                if (file.exists())
                    cache.load(file);
            }
            if (cancelled) {
                broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }

            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.SAVED", intent);
    }

    @Override
    public void onDestroy() {
        // Set before super, so an update not yet written reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
