/*
 * Receives the result of a track-info load for one AudioItem. It closes the progress dialog and
 * clears the pending task and item on the owning Audio542300. It fills the owner's info fields
 * from the item's title and description and from the metadata, then opens the track-info dialog.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class Audio542300_InfoLoadCallback implements InfoCallback {
    final Audio542300 outer;
    final AudioItem item;

    Audio542300_InfoLoadCallback(Audio542300 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.outer.removeDialog(Audio542300.DIALOG_SHOW_PROGRESS);
        // Clearing both fields marks the load as finished on the owner.
        this.outer.infoTask = null; this.outer.pendingItem = null;
        this.outer.infoTitle = this.item.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if (trackMetadata != null) {
            this.outer.infoArtist = trackMetadata.artist;
            this.outer.infoAlbum = trackMetadata.album;
            this.outer.infoYear = trackMetadata.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        // The stored scroll offset is reset for the new track.
        this.outer.infoScrollY = 0;
        // The flag is set before showDialog, so every field is filled by the time the dialog is
        // built.
        this.outer.infoReady = true;
        this.outer.showDialog(Audio542300.DIALOG_TRACK_INFO);
    }
}
