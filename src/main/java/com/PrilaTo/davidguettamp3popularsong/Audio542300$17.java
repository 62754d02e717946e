package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300$17 implements InfoCallback {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300$17(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.infoTask = null; this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        // Null metadata leaves artist, album and genre as empty strings, never null.
        if (trackMetadata != null) {
            this.outer.infoArtist = trackMetadata.artist;
            this.outer.infoAlbum = trackMetadata.album;
            this.outer.infoGenre = trackMetadata.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoSubtitle = this.item.description;
        this.outer.infoScrollY = 0;
        // infoReady is set only after every info field is filled, and before dialog 2 is shown.
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
