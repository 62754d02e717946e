package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300$17 implements InfoCallback {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300$17(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio542300.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // Null metadata leaves artist, album and genre as empty strings, never null.
        if (trackMetadata != null) {
            this.outer.infoArtist = trackMetadata.artist;
            this.outer.infoAlbum = trackMetadata.album;
            this.outer.infoGenre = trackMetadata.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoSubtitle = this.item.subtitle;
        Audio542300.access$5100(this.outer);
        // infoReady is set only after every info field is filled, and before dialog 2 is shown.
        this.outer.infoReady = true;
        Audio542300.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
