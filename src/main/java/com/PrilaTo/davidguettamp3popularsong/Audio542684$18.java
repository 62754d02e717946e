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
        Audio542684.access$5300(this.this$0);
        // Unlike the metadata callback, access$5500 runs here before the fields are filled.
        Audio542684.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audio542684.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
