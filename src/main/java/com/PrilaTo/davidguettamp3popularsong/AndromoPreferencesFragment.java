package com.PrilaTo.davidguettamp3popularsong;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        a(R.xml.one_signal_preferences);
        PreferenceBinder.bind(this);
    }
}
