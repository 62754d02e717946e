package com.PrilaTo.davidguettamp3popularsong;

/**
 * The type of the screens' field for the bound cache service, which they clear when the service
 * disconnects; implemented by AudioCacheService.
 */
public interface AudioCacheApi {
}
