package com.PrilaTo.davidguettamp3popularsong;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads helper: the ad SDK is not rebuilt, so no ad is loaded or shown and the
 * content ad layout stays as the screen's layout has it.
 */
public class AdHelper {
    public static void init(Application application) {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void refresh() {
    }
}
