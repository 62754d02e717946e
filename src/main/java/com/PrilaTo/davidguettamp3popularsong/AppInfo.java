package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;

/**
 * The app's name, e.g. for share texts.
 */
public class AppInfo {
    /**
     * The string resource of the app's label in the manifest.
     */
    public static int getAppNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
