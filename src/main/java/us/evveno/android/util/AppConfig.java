package us.evveno.android.util;

/**
 * App-wide state of the older screens: set when the licence-key screen is entered at its
 * "licence expired" step.
 */
public class AppConfig {
    public static boolean licenseExpired;
}
