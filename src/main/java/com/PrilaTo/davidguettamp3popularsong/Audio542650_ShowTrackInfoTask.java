/*
 * Runnable that closes the progress dialog, clears the pending lookup on Audio542650, fills its
 * track fields from the captured item alone, then opens the track info dialog.
 */
package com.PrilaTo.davidguettamp3popularsong;

/** Shows the track dialog of an item without metadata. */
final class Audio542650_ShowTrackInfoTask implements Runnable {

	@Override
	public final void run() {
		// This is the null-metadata path of Audio542650_InfoLoadCallback.
		this.audio.removeDialog(Audio542650.DIALOG_SHOW_PROGRESS);
		this.audio.infoTask = null; this.audio.pendingItem = null;
		this.audio.trackTitle = this.item.title;
		// Artist, album, year and stream fields become empty strings, not null, so no values from
		// an earlier track remain.
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.infoScrollY = 0;
		// Set before showDialog, so it is already true when the dialog is requested.
		this.audio.trackInfoReady = true;
		this.audio.showDialog(Audio542650.DIALOG_TRACK_INFO);
	}

	Audio542650_ShowTrackInfoTask(final Audio542650 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio542650 audio;
	final AudioItem item;

}
