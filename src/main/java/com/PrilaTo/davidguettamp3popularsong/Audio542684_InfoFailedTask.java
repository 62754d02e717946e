/*
 * When run, closes the activity's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542684_InfoFailedTask implements Runnable {
    final Audio542684 activity;

    Audio542684_InfoFailedTask(Audio542684 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops the dialog entirely, so the next showDialog for this id builds it
        // anew.
        this.activity.removeDialog(Audio542684.DIALOG_SHOW_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
