package com.PrilaTo.davidguettamp3popularsong;

/**
 * Told when the status of a cache record changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
