package us.evveno.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import us.evveno.android.CommonApplication;

/**
 * The device's network connection, as the older purchase screen checks it before it starts.
 */
public class Network {
    /** The active network, or null when there is none. */
    public static NetworkInfo getState() {
        ConnectivityManager cm = (ConnectivityManager) CommonApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOffline(NetworkInfo state) {
        return state == null || !state.isConnected();
    }
}
