/*
 * Runnable that ends an info lookup on Audio542684 without metadata: it closes the progress
 * dialog, fills the info fields from the captured item and shows the track info dialog.
 */
package com.PrilaTo.davidguettamp3popularsong;

/**
 * Fallback with no metadata: only title and URL come from the item, the rest is blanked.
 */
final class Audio542684_ShowTrackInfoTask implements Runnable {
    final Audio542684 activity;
    final AudioItem item;

    Audio542684_ShowTrackInfoTask(Audio542684 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio542684.DIALOG_SHOW_PROGRESS);
        // Both are cleared first, so the activity no longer holds the finished lookup or its item.
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        // These four become empty strings, matching the null-metadata branch of
        // Audio542684_InfoLoadCallback.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        // Set before showDialog, so it is already true when the dialog is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio542684.DIALOG_TRACK_INFO);
    }
}
