/*
 * Download listener tied to one item. Received track data is passed with that item to the
 * activity's showTrackInfo, and the URL from some failures is recorded in lastBadUrl.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300_TrackLoadListener implements Downloads.Listener {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300_TrackLoadListener(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.outer.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in lastBadUrl; other codes are dropped.
        if (code == -3 || code == -1) {
            this.outer.lastBadUrl = url;
        }
    }
}
