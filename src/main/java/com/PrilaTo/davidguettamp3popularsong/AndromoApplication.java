/*
 * Application subclass that installs MultiDex, counts started activities to tell one static
 * listener when the app enters or leaves the foreground, and on creation stores its resources and
 * application context in static fields before starting config, ads, the rating prompt and app
 * services. configureAnalytics reads that stored context, so its preference write and its enable
 * path depend on onCreate having run first.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;


public class AndromoApplication extends AirBopApplication {
    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * Single static slot: setting it replaces any earlier listener, and it is called only when the
     * count crosses between 0 and 1.
     */
    public static ForegroundListener foregroundListener;

    private static Resources resources;
    private static Context appContext;

    /**
     * Number of activities started and not yet stopped.
     */
    public int activityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    // true stops analytics and stores the opt-out, false starts analytics
    static void configureAnalytics(boolean disable) {
        if (disable) {
            AnalyticsTracker.disable();
            // Before onCreate sets appContext this is null, so analytics is still disabled but the
            // opt-out is not stored.
            Context context = getAppContext();
            if (context != null) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPrefs != null) {
                    SharedPreferences.Editor edit = sharedPrefs.edit();
                    edit.putBoolean("enable_analytics_fa", false);
                    edit.apply();
                }
            }
            return;
        }
        AnalyticsTracker.enable(getAppContext());
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(getAppContext());
    }

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before onCreate runs.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPaused(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityStarted(Activity activity) {
                // Example: A starts (count 1, listener gets true); A opens B, B starts (2), A
                // stops (1), no call; B stops (0), listener gets false.
                int count = AndromoApplication.this.activityCount+1;
                AndromoApplication.this.activityCount = count;
                if (count == 1 && AndromoApplication.foregroundListener != null) {
                    AndromoApplication.foregroundListener.onForegroundChanged(true);
                }
            }

            public void onActivityStopped(Activity activity) {
                AndromoApplication.this.activityCount--;
                if (AndromoApplication.this.activityCount == 0 && AndromoApplication.foregroundListener != null) {
                    AndromoApplication.foregroundListener.onForegroundChanged(false);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Set before the init calls below so they can use getAppContext.
        resources = getResources();
        appContext = getApplicationContext();
        StartupConfig.init();
        AdHelper.init(this);
        // AppRate only tracks launches here; the prompt becomes eligible once the install is a day
        // old, and after a remind-later choice it waits 3 days.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(3).setMessage(R.string.rate_popup_text).monitor();
        AppServices.start(this);
    }
}
