package com.PrilaTo.davidguettamp3popularsong;

/**
 * The outcome of a PlaylistManager's most recent operation. Managers store its name in their
 * preferences and send it in their STATUS extra, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
