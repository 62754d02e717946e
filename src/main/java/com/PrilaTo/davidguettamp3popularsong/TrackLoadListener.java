/*
 * Download listener bound to one item. Received track data goes with that item to the owner's
 * showTrackInfo, and the two listed error codes record the failing URL on the owner.
 */
package com.PrilaTo.davidguettamp3popularsong;

final class TrackLoadListener implements Downloads.Listener {
	final Audio542901 owner;
	
	final AudioItem item; 
	
	TrackLoadListener(final Audio542901 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackData(final TrackData trackData) {
		owner.showTrackInfo(item, trackData);
	}

	@Override
    public final void onError(final String url, final int statusCode) {
		// keep the URL only for these two failure codes
		if (statusCode == -3 || statusCode == -1) {
	        // Other status codes leave lastBadUrl as it was.
	        owner.lastBadUrl = url;
		}
	}
}
