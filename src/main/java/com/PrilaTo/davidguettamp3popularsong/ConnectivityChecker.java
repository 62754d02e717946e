package com.PrilaTo.davidguettamp3popularsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the offline cache can be used now, asked without a Context of the caller's own (the
 * application context is used).
 */
public class ConnectivityChecker {
    /**
     * True when the external storage that holds the cache directory is mounted read-write.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a network connection is up, so downloads may start.
     */
    public static boolean isConnected() {
        Context context = AndromoApplication.getAppContext();
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
