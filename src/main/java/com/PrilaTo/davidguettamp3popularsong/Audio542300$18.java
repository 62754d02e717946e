package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300$18 implements Runnable {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300$18(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and subtitle.
        this.outer.removeDialog(3);
        this.outer.infoTask = null; this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoSubtitle = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
