/*
 * Shows the app's preference screen by placing AndromoPreferencesFragment over the whole content
 * area.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the settings screen, AndromoPreferencesFragment, opened from the screens' Settings item.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, and replacing it
        // again would discard that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
