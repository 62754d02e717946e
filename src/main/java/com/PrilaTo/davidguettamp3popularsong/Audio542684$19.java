package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio542684$19 implements Runnable {
    final Audio542684 this$0;

    Audio542684$19(Audio542684 audio542684) {
        this.this$0 = audio542684;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
