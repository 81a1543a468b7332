package us.evveno.android.util;

/**
 * Ad and billing state shared by the older screens: the upgrade's price as the billing service
 * reported it (empty until it does).
 */
public class AdState {
    public static String price;
}
