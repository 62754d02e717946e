package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the player choice of the audio screens from the default preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored player type, or STREAM when none (or an unknown one) is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
