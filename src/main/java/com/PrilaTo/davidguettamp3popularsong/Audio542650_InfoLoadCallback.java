package com.PrilaTo.davidguettamp3popularsong;

/** A callback for the track info of an audio item. */
final class Audio542650_InfoLoadCallback implements InfoCallback {

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		this.audio.removeDialog(Audio542650.DIALOG_SHOW_PROGRESS);
		this.audio.infoTask = null; this.audio.pendingItem = null;
		this.audio.trackTitle = this.item.title;
		if (metadata != null) {
			this.audio.trackArtist = metadata.artist;
			this.audio.trackAlbum = metadata.album;
			this.audio.trackYear = metadata.year;
		}
		else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.infoScrollY = 0;
		// Set before dialog 2 is shown. Dialog 3 is removed first, so both dialogs are never up at
		// once.
		this.audio.trackInfoReady = true;
		this.audio.showDialog(Audio542650.DIALOG_TRACK_INFO);
	}

	/**
	 * Receives the metadata of a track (may be null).
	 * 
	 * @param audio the audio activity
	 * @param item the item whose info is requested
	 */
	Audio542650_InfoLoadCallback(final Audio542650 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio542650 audio;
	final AudioItem item;

}
