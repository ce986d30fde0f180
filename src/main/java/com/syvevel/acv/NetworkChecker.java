package com.syvevel.acv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it its Context in onCreate.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * False before init or when the active network is missing or not connected.
     */
    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
