package com.PrilaTo.davidguettamp3popularsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, e.g. to flash the current time
 * while playback is paused.
 */
public class BlinkHandler {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHandler(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * The first run comes at once; starting again restarts the beat.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
