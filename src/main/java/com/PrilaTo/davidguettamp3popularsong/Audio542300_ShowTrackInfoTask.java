/*
 * Fallback that opens the track info dialog without any fetched metadata. It clears the activity's
 * pending request, fills title and description from the item, blanks every other field, resets the
 * scroll, and then shows the dialog.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300_ShowTrackInfoTask implements Runnable {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300_ShowTrackInfoTask(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description.
        this.outer.removeDialog(Audio542300.DIALOG_SHOW_PROGRESS);
        this.outer.infoTask = null; this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        // Empty strings rather than null, so these fields are never null after this runs.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        this.outer.infoScrollY = 0;
        this.outer.infoReady = true;
        this.outer.showDialog(Audio542300.DIALOG_TRACK_INFO);
    }
}
