package com.PrilaTo.davidguettamp3popularsong;

/** Listener for the track data of an audio item. */
final class Audio542650_TrackLoadListener implements Downloads.Listener {

	@Override
	public final void onTrackData(final TrackData trackData) {
		// Hands the received track data to Audio542650 together with the item this listener was
		// created for.
		this.audio.showTrackInfo(
				this.item, trackData);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only statuses -3 and -1 record the URL. Every other status is ignored.
		if (status == -3 || status == -1) {
			this.audio.lastBadUrl = url;
		}
	}

	/**
	 * Creates a listener for the track data of an item.
	 * 
	 * @param audio the audio activity to receive the track data
	 * @param item the item containing track info
	 */
	Audio542650_TrackLoadListener(final Audio542650 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio542650 audio;
	final AudioItem item;

}
