package us.evveno.android.util;

import android.app.Activity;
import android.widget.Toast;

import us.evveno.android.R;

/**
 * App-wide state of the older screens: set when the licence-key screen is entered at its
 * "licence expired" step; whether the Facebook "like to unlock" offer is on (off unless turned on).
 */
public class AppConfig {
    public static boolean licenseExpired;
    public static boolean facebookEnabled;

    /** Tells the user the Facebook offer is not available. */
    public static void onFacebookDisabled(Activity activity) {
        Toast.makeText(activity, R.string.facebook_disabled_text, Toast.LENGTH_LONG).show();
    }
}
