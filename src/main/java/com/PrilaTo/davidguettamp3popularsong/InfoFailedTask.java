/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class InfoFailedTask implements Runnable {
	final Audio542901 owner;
	
	InfoFailedTask(final Audio542901 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
