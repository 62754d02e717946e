package com.PrilaTo.davidguettamp3popularsong;

/**
 * Fills the info fields from the lookup result for the captured item, then shows dialog 2.
 */
final class Audio542684$17 implements InfoCallback {
    final Audio542684 this$0;
    final AudioItem val$item;

    Audio542684$17(Audio542684 audio542684, AudioItem audioItem) {
        this.this$0 = audio542684;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio542684.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Null metadata leaves artist, album and genre empty rather than null. The comment is
        // always cleared.
        if (metadata != null) {
            this.this$0.infoArtist = metadata.artist;
            this.this$0.infoAlbum = metadata.album;
            this.this$0.infoGenre = metadata.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audio542684.access$5100(this.this$0);
        // infoLoaded is set before showDialog(2), so it is already true when that dialog is
        // requested.
        this.this$0.infoLoaded = true;
        Audio542684.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
