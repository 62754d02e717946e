package com.PrilaTo.davidguettamp3popularsong;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's application base class, which is not served: a plain
 * Application, so that AndromoApplication runs on it unchanged.
 */
public class AirBopApplication extends Application {
}
