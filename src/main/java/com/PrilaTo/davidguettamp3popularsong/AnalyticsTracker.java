/*
 * enable works on FirebaseAnalytics.getInstance(context), while disable works on the
 * Analytics.firebaseAnalytics field; enable never assigns that field.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Switches analytics collection on and off.
 */
public class AnalyticsTracker {
    public static void enable(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    public static void disable() {
        if (Analytics.firebaseAnalytics != null) {
            Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
        // Clearing the field makes each later Analytics.trackEvent call return early.
        Analytics.firebaseAnalytics = null;
    }
}
