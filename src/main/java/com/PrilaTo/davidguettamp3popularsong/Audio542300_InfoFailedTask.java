/*
 * Failure path for a track-info request: it removes the progress dialog from the given activity,
 * then shows a long toast saying the track info could not be fetched.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542300_InfoFailedTask implements Runnable {
    final Audio542300 outer;

    Audio542300_InfoFailedTask(Audio542300 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio542300.DIALOG_SHOW_PROGRESS);
        // Closes dialog 3 first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
