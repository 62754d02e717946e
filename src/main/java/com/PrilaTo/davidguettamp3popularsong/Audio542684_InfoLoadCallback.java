package com.PrilaTo.davidguettamp3popularsong;

/**
 * Fills the info fields from the lookup result for the captured item, then shows dialog 2.
 */
final class Audio542684_InfoLoadCallback implements InfoCallback {
    final Audio542684 activity;
    final AudioItem item;

    Audio542684_InfoLoadCallback(Audio542684 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.activity.removeDialog(Audio542684.DIALOG_SHOW_PROGRESS);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty rather than null. The stream field is
        // always cleared.
        if (metadata != null) {
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
            this.activity.infoYear = metadata.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so it is already true when that dialog is
        // requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio542684.DIALOG_TRACK_INFO);
    }
}
