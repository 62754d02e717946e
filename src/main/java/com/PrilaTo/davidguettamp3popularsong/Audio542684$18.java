package com.PrilaTo.davidguettamp3popularsong;

/**
 * Fallback with no metadata: only title and URL come from the item, the rest is blanked.
 */
final class Audio542684$18 implements Runnable {
    final Audio542684 this$0;
    final AudioItem val$item;

    Audio542684$18(Audio542684 audio542684, AudioItem audioItem) {
        this.this$0 = audio542684;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
