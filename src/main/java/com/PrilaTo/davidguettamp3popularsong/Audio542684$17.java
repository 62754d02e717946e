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
        this.this$0.infoTask = null; this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        // Null metadata leaves artist, album and year empty rather than null. The stream field is
        // always cleared.
        if (metadata != null) {
            this.this$0.infoArtist = metadata.artist;
            this.this$0.infoAlbum = metadata.album;
            this.this$0.infoYear = metadata.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so it is already true when that dialog is
        // requested.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
