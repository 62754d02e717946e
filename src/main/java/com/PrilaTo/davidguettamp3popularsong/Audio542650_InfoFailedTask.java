package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

/** Reports that the track info could not be obtained. */
final class Audio542650_InfoFailedTask implements Runnable {

	@Override
	public final void run() {
		// Touches dialogs and shows a toast, so it must run on the UI thread.
		this.audio.removeDialog(Audio542650.DIALOG_SHOW_PROGRESS);
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Creates a runner that reports missing track info.
	 * 
	 * @param audio the audio activity
	 */
	Audio542650_InfoFailedTask(final Audio542650 audio) {
		this.audio = audio;
	}

	final Audio542650 audio;

}
