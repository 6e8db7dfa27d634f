/*
 * Checks connectivity through the system ConnectivityManager. A missing manager and a missing
 * active network both count as unavailable, so the check returns false instead of throwing.
 */
package com.li.rai2017;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True while Android reports a connected network. */
    public static boolean isAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
