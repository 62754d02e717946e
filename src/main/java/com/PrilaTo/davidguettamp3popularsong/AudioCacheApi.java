package com.PrilaTo.davidguettamp3popularsong;

import android.app.PendingIntent;

/**
 * What the screens use of AudioCacheService once it is bound: the cache files to work on, the
 * downloads and the cache records of their tracks.
 */
public interface AudioCacheApi {
    void selectCache(String filename);

    void mergeAndDelete(String filename);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    String getCachedPath(String fromUri);
}
