package com.PrilaTo.davidguettamp3popularsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to that index file in the
 * app's files, then reports SAVED, ERROR or CANCELLED with FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of the cache index services, on AudioCacheService's channel (it creates
     * the channel before it starts them).
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        if (cancelled) {
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        try {
            cache.save(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        broadcast("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.SAVED", filename);
    }

    @Override
    public void onDestroy() {
        // Set before super, so a save not yet begun reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
