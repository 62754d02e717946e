package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    @After
    public void tearDown() {
        TestScreen.parentNames = new String[0];
    }

    @Test
    public void toolbarShowsTitleAndHandsOnItsColours() {
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);
        screen.setToolbarTitle(R.string.Audio542684_activity_title);

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio542684_activity_title), toolbar.getTitle().toString());
        assertEquals(0xFF1565C0, screen.swatchBackground);
        assertEquals(0xFFFFFFFF, screen.swatchPrimary);
    }

    @Test
    public void settingsItemOpensTheSettingsHost() {
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, false);
        assertNull(menu.findItem(R.id.action_settings));
        screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, true);
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals(screen.getString(R.string.settings), settings.getTitle().toString());

        assertTrue(screen.onOptionsItemSelected(settings));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("enable_analytics_fa"));
    }

    @Test
    public void upGoesToTheFirstParentThatIsAnActivityOfTheApp() {
        TestScreen alone = Robolectric.setupActivity(TestScreen.class);
        assertFalse(new AndromoActivity.ParentChecker().isReachable(alone, "material"));
        assertEquals(0, alone.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        TestScreen.parentNames = new String[]{"com.PrilaTo.davidguettamp3popularsong.Missing", SettingsActivity.class.getName()};
        TestScreen screen = Robolectric.setupActivity(TestScreen.class);
        assertTrue(new AndromoActivity.ParentChecker().isReachable(screen, "material"));
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
