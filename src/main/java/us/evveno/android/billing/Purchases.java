package us.evveno.android.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.PurchaseState;
import app.settings.LicenseState;
import app.settings.SettingsHelper;

/**
 * Records the no-ads state an order of the market gives, as the purchase store does for a
 * verified purchase: a purchased "offline" product removes ads, anything else shows them.
 */
public class Purchases {
    /** Returns true once the state is recorded, so the order's notifications can be confirmed. */
    public static boolean update(Context context, Order order) {
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        if (order.status == PurchaseState.PURCHASED && order.statusText.contains("offline")) {
            SettingsHelper.saveNoAdsPurchase(prefs, "offline", order.purchaseTime, order.orderId);
        } else {
            SettingsHelper.saveNoAdsState(prefs, "visible");
        }
        LicenseState.parseLicense(prefs);
        return true;
    }
}
