package com.PrilaTo.davidguettamp3popularsong;

import android.widget.Toast;

/**
 * Reports in Audio542733 that the track info could not be fetched.
 */
 final class Audio542733_InfoFailedTask implements Runnable {

        
        final Audio542733 audio;
		Audio542733_InfoFailedTask(final Audio542733 self) {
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
