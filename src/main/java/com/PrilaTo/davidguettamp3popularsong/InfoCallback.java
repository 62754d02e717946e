package com.PrilaTo.davidguettamp3popularsong;

/**
 * Receives the tags of an asset or remote file from TrackInfoTask or DownloadTask, on the main
 * thread. The tags are never null; a tag the file lacks is a null field.
 */
public interface InfoCallback {
    void onTrackInfo(TrackMetadata tags);
}
