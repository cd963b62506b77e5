/*
 * Answers whether the device has a connected network, using an application context stored once by
 * init.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtil {
    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // The application context is kept rather than the one passed in, so the static field never
        // holds an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the device has a connected network. Without init() nothing is known, so false.
     */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
