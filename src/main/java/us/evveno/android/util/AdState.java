package us.evveno.android.util;

import android.app.Activity;
import android.widget.Toast;

import us.evveno.android.R;

/**
 * Ad and billing state shared by the older screens: whether the store's billing service answered
 * (set when the billing helper's setup ends), and the upgrade's price as the store reported it
 * (empty until it does).
 */
public class AdState {
    public static boolean billingAvailable;
    public static String price;
    public static String priceExtra;
    public static long priceMicros;
    public static String priceCurrency;

    /** Tells the user that purchases cannot be made on this device now. */
    public static void onBillingUnavailable(Activity activity) {
        Toast.makeText(activity, R.string.billing_unavailable_text, Toast.LENGTH_LONG).show();
    }
}
