/*
 * Robolectric tests for the work done at process start and for a few of the app's own view
 * classes. They cover the rate-prompt launch count and analytics set up by
 * AndromoApplication.onCreate, and the foreground reports across several screens. They also cover
 * the stored analytics choice and the settings switch, the list clearing its adapter on detach,
 * height derived from width, and the Glide module declared in the manifest. Static state touched
 * here, such as foregroundListener and Analytics.firebaseAnalytics, is reset by the tests
 * themselves.
 */
package com.PrilaTo.davidguettamp3popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

/**
 * The process start (AndromoApplication), the settings that it applies, and the app's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenHarness harness = new ScreenHarness();

    @After
    public void tearDown() {
        // The listener is static, so without this it would outlive its test and record later
        // tests' screens.
        AndromoApplication.foregroundListener = null;
        harness.close();
    }

    @Test
    public void processStartCountsTheLaunchForTheRatePromptAndTurnsAnalyticsOn() {
        // the rate library keeps the first test's application, and this one has started once
        // already: start this process's anew
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // These are the rate library's own preferences; clearing them makes this start look like a
        // first install.
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        rate.edit().clear().commit();
        // Set to null first so the check below proves onCreate created the analytics instance.
        Analytics.firebaseAnalytics = null;
        ((AndromoApplication) app).onCreate();
        // An install date above zero and a count of one show onCreate counted exactly this start.
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertNotNull(Analytics.firebaseAnalytics);
    }

    @Test
    public void foregroundChangesAreReportedOnTheFirstStartAndTheLastStop() {
        List<Boolean> changes = new ArrayList<>();
        // Records each reported change in order, with true for coming to the foreground and false
        // for leaving it.
        AndromoApplication.foregroundListener = changes::add;
        ActivityController<Audio542684> first = harness.launch();
        ActivityController<Audio542684> second = harness.launch();
        // Stopping one of two started screens must report nothing, since the other is still
        // started.
        first.pause().stop();
        assertEquals("[true]", changes.toString());
        second.pause().stop();
        assertEquals("[true, false]", changes.toString());
    }

    @Test
    public void theStoredAnalyticsChoiceAndTheSettingSwitchAnalytics() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored as off before init, so StartupConfig.init must leave analytics unset.
        prefs.edit().putBoolean("enable_analytics_fa", false).commit();
        StartupConfig.init();
        assertNull(Analytics.firebaseAnalytics);

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) settings.getSupportFragmentManager().getFragments().get(0);
        // The switch's change listener is called directly with each new value, so only its own
        // effect on analytics is checked.
        fragment.findPreference("enable_analytics_fa").getOnPreferenceChangeListener().onPreferenceChange(null, true);
        assertNotNull(Analytics.firebaseAnalytics);
        fragment.findPreference("enable_analytics_fa").getOnPreferenceChangeListener().onPreferenceChange(null, false);
        assertNull(Analytics.firebaseAnalytics);
        // Calling the listener directly bypasses the preference's own saving, so the stored value
        // stays as written above.
        assertFalse(prefs.getBoolean("enable_analytics_fa", true));
    }

    @Test
    public void theListDropsItsAdapterWhenItLeavesTheWindow() {
        Audio542684 screen = harness.launch().get();
        DetachingRecyclerView list = (DetachingRecyclerView) screen.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromItsWidth() throws Exception {
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "heightFromWidth")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(new android.graphics.drawable.ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        // The width is fixed at 300 and the height may go up to 1000. With a 200 by 100 drawable,
        // the height follows as 300 * 100 / 200 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void glideFindsItsConfigurationInTheManifest() {
        // ManifestParser reads the GlideModule entries declared as meta-data in the manifest, and
        // exactly one, the app's GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
