/*
 * Runnable that shows the track-info dialog from only the item's title and description. It blanks
 * the metadata fields, clears any pending lookup, resets scrolling and swaps dialog 3 for dialog
 * 2.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class ShowTrackInfoTask implements Runnable {
	final Audio542901 owner;
	
	final AudioItem item; 
	
	ShowTrackInfoTask(final Audio542901 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// show TrackInfo
		owner.removeDialog(3);
		owner.pendingTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
