/*
 * Answers whether the device's active network is connected or available by asking the
 * ConnectivityManager through the application context; each check reports false when the context,
 * the manager or the network is missing.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the device's active network. */
final class ConnectionUtils {
    private ConnectionUtils() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = AndromoApplication.getAppContext();
        // With no application context there is nothing to ask, so both checks fall through to
        // false.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }
}
