package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

/**
 * Runnable class split off from a method in Audio542733
 */
 final class Audio542733$19 implements Runnable {

        
        final Audio542733 audio;
		Audio542733$19(final Audio542733 self) {
		audio = self;
		}
        @Override
        public void run() {
            audio.removeDialog(3);
            // Toast.makeText needs a thread with a Looper, so run this on one such as the UI
            // thread.
            Toast.makeText(audio,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
