/*
 * Robolectric tests that launch the Audio542684 screen through ScreenHarness and check what it
 * gets from the shared screen code. Two things are covered: the toolbar title with the colours
 * carried over to the player bar, and a Settings menu item that starts SettingsActivity hosting
 * the preferences fragment. Each test launches its own screen, and the harness is closed after
 * every test.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The base's jobs, through one of the program's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own harness.
     */
    private final ScreenHarness harness = new ScreenHarness();

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void toolbarShowsTitleAndHandsOnItsColours() {
        Audio542684 screen = harness.launch().get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio542684_activity_title), toolbar.getTitle().toString());
        // The player bar background and the total-time text must show the colours the screen's
        // toolbar styling gives them.
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void settingsItemOpensTheSettingsHost() {
        Audio542684 screen = harness.launch().get();
        MenuItem settings = shadowOf(screen).getOptionsMenu().findItem(R.id.action_settings);
        assertEquals(screen.getString(R.string.settings), settings.getTitle().toString());

        // A return of true means the screen handled the item itself; the intent it started is only
        // recorded by the shadow, not launched.
        assertTrue(screen.onOptionsItemSelected(settings));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not start activities on its own, so the recorded intent is used to
        // build the host and run it through its lifecycle.
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(screen.getString(R.string.settings), host.getSupportActionBar().getTitle().toString());
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The analytics switch key must be part of the fragment's preference screen.
        assertNotNull(fragment.findPreference("enable_analytics_fa"));
    }
}
