package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300$16 implements Downloads.Listener {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300$16(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.outer.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 store the message in streamError; other codes are dropped.
        if (code == -3 || code == -1) {
            this.outer.streamError = error;
        }
    }
}
