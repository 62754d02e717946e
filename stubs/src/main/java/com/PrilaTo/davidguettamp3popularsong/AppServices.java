package com.PrilaTo.davidguettamp3popularsong;

import android.app.Application;

/**
 * Stand-in for the app services (push notifications) started at process start: it starts
 * nothing and sends no push.
 */
public class AppServices {
    public static void start(Application application) {
    }
}
