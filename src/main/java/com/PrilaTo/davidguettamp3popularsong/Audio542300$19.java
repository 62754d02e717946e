package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

final class Audio542300$19 implements Runnable {
    final Audio542300 outer;

    Audio542300$19(Audio542300 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
