/*
 * Builds the settings screen from an XML resource, then hands the fragment to PreferenceBinder to
 * wire up the loaded preferences.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
        PreferenceBinder.bind(this);
    }
}
