package com.PrilaTo.davidguettamp3popularsong;

/** Shows the track dialog of an item without metadata. */
final class Audio542650$18 implements Runnable {

	@Override
	public final void run() {
		// This is the null-metadata path of Audio542650$17.
		this.audio.removeDialog(3);
		this.audio.infoTask = null; this.audio.pendingItem = null;
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackGenre = "";
		this.audio.trackComment = "";
		this.audio.trackFileName = this.item.description;
		this.audio.infoScrollY = 0;
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}

	Audio542650$18(final Audio542650 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio542650 audio;
	final AudioItem item;

}
