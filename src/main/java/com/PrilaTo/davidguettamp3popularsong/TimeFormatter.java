package com.PrilaTo.davidguettamp3popularsong;

import java.util.Locale;

/**
 * Formats playback times for the player bar.
 */
public class TimeFormatter {
    /**
     * "m:ss", or "h:mm:ss" from one hour on; e.g. 0 gives "0:00", 61000 gives "1:01" and 3723000
     * gives "1:02:03". Negative times count as 0.
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
