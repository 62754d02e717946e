/*
 * Callback for a track-info lookup tied to one item: it clears the owner's pending lookup, fills
 * the owner's track-info fields from the result and the item, resets scrolling and swaps dialog 3
 * for dialog 2.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class InfoLoadCallback implements InfoCallback {
	final Audio542901 owner;
	
	final AudioItem item;
	
	InfoLoadCallback(final Audio542901 owner, final AudioItem item) {
        this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(final TrackMetadata infoResult) {
		owner.removeDialog(3);
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left from an earlier track.
		if (infoResult != null) {
			owner.trackInfoArtist = infoResult.artist;
			owner.trackInfoAlbum = infoResult.album;
			owner.trackInfoYear = infoResult.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
