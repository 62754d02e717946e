/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI and hands the actual work to
 * other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write a named cache file, AudioCacheUpdater marks downloads in cache files that are not
 * selected, and FileDeleteTask removes files. Requests arrive through the public methods, reached
 * via the LocalBinder from onBind, or through onStartCommand actions. Results return as local
 * broadcasts to four inner receivers, which update item status, the queuedUris set and the
 * activeDownloads counter, then re-broadcast AudioCache events. The service stays in the
 * foreground while downloads are counted; when the count reaches zero it saves if lastChangeTime
 * is newer than lastSaveTime and drops the notification. onCreate must run before anything else,
 * because it creates the broadcast manager and the notification channel and registers the
 * receivers.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the AudioCacheApi object that onBind wraps. All state below belongs to the service
 * instance except cacheRegistry, which is static and outlives any one instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /* ==================================== Classes ==================================== */

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader broadcasts. An event is acted on for the in-memory cache only
         * when it was tagged with the selected file name or the map already holds its URI;
         * DOWNLOADED events for other cache files are passed on to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file was selected; a
            // missing AUDIO_CACHE_FILENAME extra gives false.
            final boolean current = filename != null && filename.equals(currentFilename);

            if ("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");
                // queuedUris holds each URI at most once, so adding a URI that enqueueDownload
                // already queued changes nothing; activeDownloads is not touched on this event.
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH");

                    // Mark as DOWNLOADING
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    // Start counting
                    addQueued(fromUri);

                    // Broadcast
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // Completion first updates the in-memory item, fires autoplay and releases the
            // download's slot in the count, then, if the event was not tagged with the selected
            // file, forwards it to the updater.
            if ("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The flag and status are set before the DOWNLOADED broadcast below, so
                    // listeners reading the item see it as downloaded.
                    if (current || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH");

                        // Mark as downloaded
                        cache.setDownloaded(fromUri, true);

                        // Mark as DOWNLOADED
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Autoplay
                        final boolean autoplay = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
                        // The PendingIntent is fired only when AUTOPLAY is true and the intent is
                        // present; a PendingIntent that was cancelled is ignored without effect.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }catch(PendingIntent.CanceledException e) {}
                            }
                        }

                        // Count
                        boolean queued = (current || isQueued(fromUri));
                        // A URI counts as queued when it is tagged as current, even if it is not
                        // in the set, or when it is in the set. The set is dropped to null once
                        // empty, and isQueued and addQueued treat null as empty.
                        if (queued) {
                            if (queuedUris != null) {
                                queuedUris.remove(fromUri);
                                if (queuedUris.isEmpty()) {
                                    queuedUris = null;
                                }
                            }
                        }

                        // Broadcast
                        broadcastDownloaded(fromUri, toPath);

                        // Release notification if needed
                        if (queued) {
                            // Each enqueueDownload raised activeDownloads once, and each finished
                            // download lowers it once; the clamp stops extra completion events
                            // from taking it below zero. Example: two downloads give 2; the first
                            // DOWNLOADED leaves 1 and the notification stays; the second gives 0,
                            // saves pending changes and removes the foreground notification, since
                            // stopForeground(true) also removes it.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater mark the file as downloaded in the cache file it belongs to
                    if (!current) {
                        // This runs whenever the event was not tagged with the selected file name,
                        // including when the in-memory map also held the URI and was updated
                        // above.
                        final String toPath = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH");
                        // All three strings must be non-empty, so a download started while no
                        // cache file was selected, which was tagged with an empty name, is never
                        // forwarded to the updater.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent = new Intent("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader broadcast is copied, so AUTOPLAY
                                // and AUTOPLAY_INTENT reach the updater and can return in its
                                // SAVED broadcast.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // These puts come after putExtras, so they replace any copied value
                            // under the same key.
                            updateIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.KEY", fromUri);
                            updateIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.PATH", toPath);
                            // On Android 8 and later a service started with startForegroundService
                            // must call startForeground soon after it starts, or the platform
                            // stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    final long progress = intent.getLongExtra("com.PrilaTo.davidguettamp3popularsong.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.PrilaTo.davidguettamp3popularsong.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH");

                    // The notification text is the last path segment, split at '/' or, if there is
                    // none, at '\'. Example: "/files/audio/a1.mp3" gives "a1.mp3"; a path with no
                    // separator is used whole; a null path gives "".
                    String filenameFromPath = "";
                    if (toPath != null) {
                        int i = toPath.lastIndexOf('/');
                        if (i < 0)
                            i = toPath.lastIndexOf('\\');

                        if (i >= 0)
                            filenameFromPath = toPath.substring(i + 1);
                        else
                            filenameFromPath = toPath;
                    }

                    // The one shared builder is reused, so the title and flags set in
                    // getNotificationBuilder carry over. Byte counts arrive as longs, default to 0
                    // when absent, and are narrowed to int for setProgress.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(filenameFromPath)
                        .setProgress((int)total,(int)progress,false)
                        .build();

                    // Using the same id that startForeground used replaces the foreground
                    // notification in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancel only sets the status and releases the count; no AudioCache broadcast is
            // sent directly from this branch.
            if ("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    // Mark as CANCELLED
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Count
                    boolean queued = (current || isQueued(fromUri));
                    if (queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                    }

                    // Release notification if needed
                    if (queued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // The status is set first; then one AudioCache ERROR broadcast is sent, and the
            // counting matches the DOWNLOADED branch.
            if ("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    // Mark as ERROR
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // Broadcast
                    final String errorMessage = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE");
                    // Receivers of the AudioCache ERROR broadcast get the failing URI in the FILE
                    // extra and the downloader's message in ERROR_MESSAGE. Without a message,
                    // broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }else {
                        broadcastError();
                    }

                    // Count
                    boolean queued = (current || isQueued(fromUri));
                    // Same release of the URI and the count as for DOWNLOADED and CANCELLED,
                    // including the save and the drop of the notification when the count reaches
                    // zero.
                    if (queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                    }

                    // Release notification if needed
                    if (queued) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Tracks the single outstanding save started by startSaver; events for any other file name are
     * ignored. SAVED, CANCELLED and ERROR all clear pendingSaveFilename so a later save of that
     * file can start, and all start a load that was held in nextFilename; only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // The completion time is stored, so hasChangesSinceSave stays false until a
                    // change is stamped later. Example: a change at 100, a save started at 105 and
                    // SAVED at 120 give lastSaveTime 120, and only a change after 120 makes the
                    // next saveIfChanged act.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFilename = "";

                    // The held load starts only after the save ends; the field is cleared
                    // afterwards whether or not startLoader already cleared it.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: a plain load of the selected file, and the
     * MERGE_AND_DELETE mode started by mergeAndDelete, which folds an old cache file into the
     * current map and deletes the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Special case: merge and delete
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.MERGE_AND_DELETE", false);
                    // The merge mode returns before the plain-load handling, so it never clears
                    // loaderFilename or nextFilename.
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // A request naming the selected file is ignored, so the active cache file
                        // is never deleted by this path.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded file's map is looked up in the registry; if none is
                            // registered under that name, nothing changes and no LOADED broadcast
                            // is sent.
                            AudioCacheMap unusedCache = findCache(filename);
                            if (unusedCache != null) {
                                // Hook the current cache to listeners
                                unusedCache.deletionListener = deletionListener;
                                unusedCache.statusListener = statusCallback;

                                // Merge the old files into the new cache
                                if (cache != unusedCache && cache != null) {
                                    // The items held in memory are merged into the loaded map,
                                    // which then becomes cache, so both sets end up in the map
                                    // used from here on.
                                    unusedCache.merge(cache);
                                }

                                // Use the loaded cache
                                cache = unusedCache;

                                // Register current cache
                                registerCache(currentFilename, cache);

                                // Delete file
                                final File file = getFileStreamPath(filename);
                                // The file sits in the app's private files directory, as given by
                                // getFileStreamPath; it is deleted in the background only if it
                                // exists, and the delete result is ignored.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean ok) {}
                                    }).execute(new String[]{path});
                                }

                                // Don't load again
                                markNotFound(AudioCacheService.this, filename);

                                // Unregister the cache which is not associated with a file
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    // The map was just registered under currentFilename, so
                                    // removing the old name only drops the entry for the deleted
                                    // file; the map stays reachable under the selected name.
                                    cacheRegistry.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // to the selected file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }

                    // Next file ?
                    if (filename.equals(currentFilename)) {
                        // The loaded file is the selected one. If the registry now holds a
                        // different map under that name, switchCache merges the items gathered in
                        // memory during the load into it and makes it cache; if it holds the same
                        // map, only the listeners are hooked.
                        switchCache(filename, true);

                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the loader slot lets a later startLoader for the same name go
                        // through. LOADED is matched against currentFilename, not loaderFilename.
                        loaderFilename = "";
                    }
                }
                return;
            }

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
                // Only the load recorded in loaderFilename is acknowledged; a cancel for any other
                // name is ignored.
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
                return;
            }

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");

                // Special case: merge and delete
                final boolean mergeAndDelete = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.MERGE_AND_DELETE", false);
                // The not-found mark is kept in SharedPreferences, so mergeAndDelete skips this
                // name from then on, even after a restart.
                if (mergeAndDelete) {
                    // Don't load again
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // Next file ?
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }

                return;
            }

            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");

                // Special case: merge and delete
                final boolean mergeAndDelete = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.MERGE_AND_DELETE", false);
                // Unlike FILE_NOT_FOUND, a failed merge load is not marked, so a later
                // mergeAndDelete call for the same file sends the request again.
                if (mergeAndDelete) {
                    // Nothing to do, just skip
                    return;
                }

                // Next file ?
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }

                return;
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that the downloader receiver sends for
     * downloads tagged with a cache file that is not selected. The URI arrives in the KEY extra,
     * and only queuedUris, not the current flag, decides whether a count is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            final String action = intent.getAction();

            // The updater broadcast carries the extras copied from the downloader event, which is
            // why AUTOPLAY and AUTOPLAY_INTENT can be read here.
            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.PATH");

                    // Autoplay
                    final boolean autoplay = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }catch(PendingIntent.CanceledException e) {}
                        }
                    }

                    // Count
                    boolean queued = isQueued(fromUri);
                    // Both paths send DOWNLOADED; only a URI still in queuedUris also releases its
                    // share of activeDownloads, and may trigger the save and the drop of the
                    // notification.
                    if (queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        // Broadcast
                        broadcastDownloaded(fromUri, path);

                        // Release notification if needed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }else {
                        // Broadcast
                        broadcastDownloaded(fromUri, path);
                    }
                }
                return;
            }

            // A cancelled update only releases the count for a queued URI; no AudioCache broadcast
            // is sent.
            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // Count
                    boolean queued = isQueued(fromUri);
                    if (queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        // Release notification if needed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // An update error likewise only releases the count; no error broadcast is sent for it.
            if ("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // Count
                    boolean queued = isQueued(fromUri);
                    if (queued) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }

                        // Release notification if needed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

        }
    }

    /* ==================================== Members ==================================== */

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight, or "" for none. startSaver sets it, and the saver receiver,
     * onCreate and onDestroy reset it.
     */
    private String pendingSaveFilename;

    /**
     * Registered in onCreate and unregistered in onDestroy, like the other three receivers; a null
     * field means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the plain load in flight, or "" for none; startLoader uses it to drop a second
     * request for the same file.
     */
    private String loaderFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, receives every status change that statusCallback sees, after the broadcast.
     */
    private StatusListener statusListener;

    /**
     * Passed to every AudioCacheMap this service creates and returned by getInitialCacheSize.
     */
    private final static int INITIAL_CACHE_SIZE = 1024;

    // Did the cache change since last save
    private long lastSaveTime;
    /**
     * Both hold System.currentTimeMillis values and start at 0; a save is due only while
     * lastChangeTime is greater than lastSaveTime, so a new instance has nothing to save until a
     * change is stamped.
     */
    private long lastChangeTime;

    // Caches registered by file name
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the selected cache file; "" means none has been selected, and downloads started then
     * are tagged with "".
     */
    private String currentFilename = "";

    /**
     * A load held until the pending save ends; the saver receiver starts it, and startLoader and
     * the LOADED handler clear it.
     */
    private String nextFilename = "";

    // Deletion
    private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener(){
        // Called with the outcome of a deletion reported by the map: success sends DELETED with
        // URI and path, failure sends an ERROR broadcast with a localized message naming the path.
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                // Notify
                broadcastDeleted(fromUri, toPath);
            }else {
                // Notify
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,toPath));
            }
        }
    };

    /**
     * The selected in-memory map. switchCache and the merge path replace it, and onDestroy sets it
     * to null, which is why the public methods check for null. statusListener is hooked in
     * onCreate, not here.
     */
    private AudioCacheMap cache = new AudioCacheMap(INITIAL_CACHE_SIZE, deletionListener);

    // Foreground
    private NotificationManager notificationManager;
    /**
     * Built once on first use and reused, so every progress update and new download edits the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started by enqueueDownload and lowered once per finished, cancelled
     * or failed queued download; it never goes below zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight; null stands for the empty set.
     */
    private Set<String> queuedUris;
    /**
     * Set in onCreate; every broadcast and receiver registration of this service goes through it,
     * so they stay within the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each call counts one download. Repeated startForeground calls with the same id replace the
     * notification rather than stacking new ones.
     */
    private void startForegroundWith(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hooked into every map that becomes cache. Each status change stamps lastChangeTime, which is
     * what makes saveIfChanged act, then broadcasts STATUS_CHANGE and forwards to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // Mark cache as changed
            lastChangeTime = System.currentTimeMillis();

            // Notify
            broadcastStatusChange(fromUri, status);

            // Forward callback
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The registry is static and shared by all instances, created on first use as a
     * ConcurrentHashMap. A null map removes the entry, and a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name with no entry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences;
     * apply writes in the background. No method here sets it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename,true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for a null or empty name or a name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Service.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, so the registry holds
     * the map to be written under that name. Only one save is tracked: a request for the file
     * already pending is dropped, while a request for another file replaces pendingSaveFilename,
     * after which events for the earlier file fail the name check. Example: saving "a", then "b",
     * leaves "b" pending, and a later SAVED for "a" is ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(pendingSaveFilename)) {
            return;
        }

        Intent intent = new Intent(this,AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);

        pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /* ==================================== Interface ==================================== */

    public final void mergeAndDelete(String filename) {
        // filename must not be null, since length() is called on it first. The merge load is sent
        // with startService and does not set loaderFilename, so it neither blocks nor is blocked
        // by a plain load.
        if (filename.length() <= 0) {
            return;
        }
        if (isMarkedNotFound(this, filename)) {
            return;
        }
        if (filename.equals(currentFilename)) {
            return;
        }

        Intent intent = new Intent(this,AudioCacheLoader.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Package-private because the saver receiver and onStartCommand call it. A second request for
     * the file already loading is dropped; the result comes back to the loader receiver.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loaderFilename)) {
            return;
        }

        final Intent intent = new Intent(this,AudioCacheLoader.class);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);

        loaderFilename = filename;
        startService(intent);

        if (filename.equals(nextFilename)) {
            nextFilename = "";
        }
    }

    /**
     * If the file has no registered cache, a cache is registered and loaded: with merge, the
     * in-memory one, which LOADED then merges into the loaded file; else a fresh one.
     * currentFilename is updated last.
     */
    private void switchCache(String filename, boolean merge) {
        // Look-up cache
        AudioCacheMap found = findCache(filename);
        // Nothing is registered under the name yet, so the map becomes the one registered for this
        // file, and the loader is started to fill or replace it.
        if (found == null) {
            // Create new, unless the in-memory items are to be kept
            if (!merge || cache == null) {
                // Without merge a fresh map replaces cache; the previous items survive only in the
                // registry under the old file name, where saveCurrent put them.
                cache = new AudioCacheMap(INITIAL_CACHE_SIZE,deletionListener);
            }
            cache.statusListener = statusCallback;

            // Master cache with the filename
            registerCache(filename, cache);

            // Start loader if any file
            startLoader(filename);
        }else {
            // Hook
            found.deletionListener = deletionListener;
            found.statusListener = statusCallback;

            // Merge
            if (merge && cache != null && found != cache) {
                // With merge, the items gathered in memory are merged into the registered map,
                // which then becomes cache.
                found.merge(cache);
            }

            // Actually set the cache
            cache = found;
        }

        currentFilename = filename;
    }

    /**
     * Registers the map under the selected name, then saves it under that name.
     */
    private void saveCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * filename must not be null. With no file selected yet, the items held in memory are merged
     * into the chosen file; the same file does nothing; a different file saves the old one first,
     * then switches with a fresh map. Example: three items under "" and selectCache("x") keep all
     * three and load x; a later selectCache("y") saves x, then starts y empty until its load
     * completes. A null cache goes straight to the switch without merge.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            // Skip if already selected
            if (filename.equals(currentFilename)) {
                return;
            }

            // No current file: merge the current cache into the selected one
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }

            // Save previous AudioCache
            saveCurrent();
        }
        switchCache(filename, false);
    }

    /**
     * Saves only when a change is newer than the last save; startSaver skips an empty
     * currentFilename, so changes made before any file is selected are not written.
     */
    private void saveIfChanged() {
        // Do not stack saves
        if (hasChangesSinceSave()) {
            // Start saver
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Returns true when the URI is already queued, when a cached file still exists, or when a
     * download was started; returns false with no cache, an empty URI, or no connection. The
     * queued check comes first, so a queued URI gives true even offline. overwrite only disables
     * the cached-file shortcut; the downloader always gets OVERWRITE false.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Skip if already in the queue
        if (isQueued(fromUri)) {
            return true;
        }

        // Stop at happy and unhappy cases
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Skip if already downloaded
        if (!overwrite && cache.isCached(fromUri)) {
            // The shortcut needs both the cached flag and the file on disk; if the file is gone,
            // the method falls through and downloads again to a newly created file name.
            final String toPath = cache.getPath(fromUri);
            final File file = new File(toPath);
            if (file.exists()) {
                // Save status
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Connectivity check
        if (!ConnectivityChecker.isConnected()) {
            // Returns before any status change, so an offline request leaves the item as it was.
            return false;
        }

        // Mark as QUEUED
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // Make sure the cache has a target directory
        new File(cache.getDirectory()).mkdirs();

        // Create target filename
        final String toPath = cache.createFileName(fromUri);

        // Save filename into cache
        cache.setFileName(fromUri, toPath);

        // Download file
        final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI",
            fromUri);
        // The path is read back from the map after setFileName stores the name created above.
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH",
            cache.getPath(fromUri));
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.ACCEPT_HEADER",
            "audio/*");
        // The downloader gets AUTOPLAY and, when present, AUTOPLAY_INTENT, and echoes them in
        // DOWNLOADED, where the receiver fires the intent.
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY",
            autoplay);

        // Inform we're registering with the current cache
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUDIO_CACHE_FILENAME", currentFilename);

        // Add timestamp
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TIMESTAMP",
            System.currentTimeMillis());

        // Add autoplay intent
        if (autoplayIntent != null) {
            intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // Do not overwrite an existing file
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.OVERWRITE", false);

        // Reject HTML responses
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        // A response with this MIME type is listed as unacceptable to the downloader, so a
        // text/html page is not stored as audio.
        intent.putStringArrayListExtra("com.PrilaTo.davidguettamp3popularsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Show notification
        final Notification notification = getNotificationBuilder()
            .setContentText("") // Will be set on next download progress
            .build();
        // The download is counted and the service put in the foreground before the downloader is
        // started, so the count is in place before any event for this URI arrives.
        startForegroundWith(notification);

        startService(intent);

        // Count downloads
        addQueued(fromUri);

        // OK
        return true;
    }

    /**
     * Same as enqueueDownload without overwrite or autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item can be cancelled; the status and count change later, when
     * the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        final CacheItem.CacheStatus status = cache.getStatus(fromUri);
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }

        final Intent intent = new Intent("com.PrilaTo.davidguettamp3popularsong.FileDownloader.action.CANCEL",
            null,
            getApplicationContext(),
            FileDownloader.class);

        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TIMESTAMP",System.currentTimeMillis());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUDIO_CACHE_FILENAME", currentFilename);

        startService(intent);
    }

    /**
     * Returns false with no cache, an empty URI, no connection, or an item not cached; returns
     * true when there is nothing to delete or a delete was started, whose result is reported later
     * by broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Connectivity check
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Must be already in cache
        if (!cache.isCached(fromUri)) {
            return false;
        }

        // Skip if no file
        final String path = cache.getPath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        final File file = new File(path);
        if (!file.exists()) {
            // A file already gone only resets the flag and status; no DELETED broadcast is sent.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            return true;
        }

        // Delete file
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean ok) {
                if (ok) {
                    // Save status
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    // Notify
                    broadcastDeleted(fromUri, path);
                }else {
                    // Notify
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,path));
                }
            }
        }).execute(path);

        // OK
        return true;
    }

    /**
     * Returns "" once onDestroy has cleared cache.
     */
    public final String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    /**
     * Like the other setters here, this writes to whichever map is selected now and does nothing
     * once cache is null.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }else {
            return CacheItem.empty();
        }
    }

    /**
     * These getters return false or "" once cache is null.
     */
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }else {
            return false;
        }
    }

    public final boolean hasCachedFile(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }else {
            return false;
        }
    }

    public final String getCachedPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }else {
            return "";
        }
    }

    public final String getCachedFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }else {
            return "";
        }
    }

    /* ==================================== Actions ==================================== */

    final void broadcastSaved(String filename)
    {
        // Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
        // only receivers in this process whose filters include that category get it.
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // FILE is set to "", so a receiver reading FILE gets a string even when no item is named.
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        // Same action as broadcastError, but it names the URI and carries a message.
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status)
    {
        final Intent intent = new Intent();
        intent.setAction("com.PrilaTo.davidguettamp3popularsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, which receivers can turn back with
        // CacheStatus.valueOf.
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.STATUS", status.name());
        intent.putExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* ==================================== Cache storage ==================================== */

    static int getInitialCacheSize() {
        return INITIAL_CACHE_SIZE;
    }

    private void saveCache(String filename)
    {
        // The selected map is always the one saved, under whatever name is given; a SAVE_CACHE
        // request naming another file writes cache under that name and registers it there.
        startSaver(filename, cache);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasChangesSinceSave() {
        // Strictly greater: a change stamped in the same millisecond as the save counts as saved.
        return (lastChangeTime > lastSaveTime);
    }
    
    final boolean isQueued(String fromUri) {
        // Null-safe for both the set and the URI.
        return (queuedUris != null && fromUri != null && queuedUris.contains(fromUri));
    }

    private void addQueued(String fromUri) {
        if (queuedUris == null) {
            // ArraySet keeps each URI once; it is created on first add and set back to null when
            // emptied by the receivers.
            queuedUris = new ArraySet<String>();
        }
        queuedUris.add(fromUri);
    }

    /* ==================================== Other methods ==================================== */

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: the receivers and every broadcast use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one is low importance, hidden on
        // the lock screen, with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing or EMPTY map is replaced with a new one, and the status callback is hooked in
        // either case.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(INITIAL_CACHE_SIZE,deletionListener);
        }
        cache.statusListener = statusCallback;

        // Each receiver is created and registered only while its field is null, so a second
        // onCreate call does not register twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,filter);
                // The pending-save and loader slots are reset when their receivers are registered,
                // so no stale name blocks a first save or load.
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,filter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.PrilaTo.davidguettamp3popularsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START and SET_ITEM only make sure the service
        // is running; START_NOT_STICKY means the system does not restart it after killing it.
        String action = intent.getAction();

        if (action.equals("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.START")) {
        }else
        if (action.equals("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
            // A missing or empty FILENAME falls back to the selected file.
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save happens only when a change is newer than the last
            // save; without it, it always happens.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(filename);
            }
        }else
        if (action.equals("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        }else
        if (action.equals("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.SET_ITEM"))
        {
        }else
        if (action.equals("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DOWNLOAD"))
        {
            // The boolean result is dropped here; callers learn the outcome from the broadcasts.
            enqueueDownload(
                /* fromUri */ intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI"),
                /* overwrite */ intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.OVERWRITE", false),
                /* autoplay */ intent.getBooleanExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY", false),
                /* autoplayIntent */ intent.getParcelableExtra("com.PrilaTo.davidguettamp3popularsong.extra.AUTOPLAY_INTENT"));
        }else
        if (action.equals("com.PrilaTo.davidguettamp3popularsong.AudioCache.action.DELETE"))
        {
            deleteCached(intent.getStringExtra("com.PrilaTo.davidguettamp3popularsong.extra.FROM_URI"));
        }

        // OK
            return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive later are not handled by this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if changed
        saveIfChanged();

        // Release resources (file, cache)
        if (cache != null) {
            // Unhooking the listeners keeps the map, which may stay in the static registry, from
            // calling back into the destroyed service.
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when a client binds
        // again.
        return true;
    }
}
