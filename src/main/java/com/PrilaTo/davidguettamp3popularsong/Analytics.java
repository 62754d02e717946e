/*
 * Logs analytics events through the static firebaseAnalytics field, which AnalyticsTracker.disable
 * clears; a call made while it is null is dropped.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the screens' events to analytics; null while analytics is turned off.
 */
public class Analytics {
    public static FirebaseAnalytics firebaseAnalytics;

    public static void trackEvent(String category, String action, String label) {
        if (firebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        // The action doubles as the event name, while category and label travel only as bundle
        // parameters.
        firebaseAnalytics.logEvent(action, params);
    }
}
