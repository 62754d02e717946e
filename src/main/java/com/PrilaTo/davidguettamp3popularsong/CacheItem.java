package com.PrilaTo.davidguettamp3popularsong;

/**
 * The cache record of one track URI: where its download stands, whether its file is kept and
 * under which name, and the playback position to resume from.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** True while the downloaded file is kept in the cache directory. */
    public boolean cached;
    /** Name of the file inside the cache directory; "" when none. */
    public String savedFileName = "";
    /** Playback position to resume from. */
    public int progress;

    /**
     * The one shared record of a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
