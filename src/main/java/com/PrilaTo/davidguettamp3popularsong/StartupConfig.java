package com.PrilaTo.davidguettamp3popularsong;

import android.support.v7.preference.PreferenceManager;

/**
 * Applies the stored analytics choice at process start (on unless the user turned it off).
 */
public class StartupConfig {
    public static void init() {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.configureAnalytics(!enabled);
    }
}
