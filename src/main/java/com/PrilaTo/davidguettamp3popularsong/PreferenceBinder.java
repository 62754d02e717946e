/*
 * Hooks a listener onto the settings screen's analytics preference, if that screen has one, so
 * each change is applied at once.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Joins the settings screen's preferences to the code that applies them.
 */
public class PreferenceBinder {
    public static void bind(PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new checked value is negated before it is passed on; returning true lets
                    // the preference store the new value.
                    AndromoApplication.configureAnalytics(!((Boolean) newValue));
                    return true;
                }
            });
        }
    }
}
