/*
 * Runs the no-ads purchase check. initialize loads the locally saved orders, builds the shared
 * PurchaseStore and starts billing setup, unless the license is both licensed and renewable. Setup
 * is asynchronous. On success, the inventory result reaches processInventory, which picks the
 * first purchased "offline" product or makes a NO_ORDERS record, then hands it to the store. If
 * setup or the query call fails, the setup callback may report NO_ORDERS itself. The static store
 * must be set by initialize before any callback uses it, and the load's restore code travels with
 * the callbacks so the store can add it to payloads.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.DebugLog;
import app.settings.Flags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;

import billing.BillingHelper;
import billing.IabResult;
import billing.Inventory;

import java.util.List;

public abstract class BillingUtil {
    private static PurchaseStore store;

    /**
     * Set after the first initialize, so later calls neither reload the orders nor start a second
     * setup.
     */
    public static boolean initialized = false;

    static PurchaseStore getStore() {
        return store;
    }

    static void handleInventory(Inventory inventory, Context context) {
        processInventory(inventory, context);
    }

    public static void initialize(SharedPreferences prefs, Context context) {
        if (!initialized) {
            String deviceId = SettingsHelper.getDeviceId(context);
            // With no device id, orders are saved and checked against "0", so a later run that
            // also has no id still passes the device check in loadOrders.
            if (deviceId == null) {
                deviceId = "0";
            }
            OrderStorage orderStorage = new OrderStorage(context, deviceId);
            RestoreCode restoreCode = orderStorage.loadOrders();
            // A clean load (null code) means the file was read, yet it held no purchased orders
            // while the license is licensed and not renewable; this mismatch is passed on as
            // WRONG_STATE.
            if (restoreCode == null && orderStorage.getOrderCount() == 0 && LicenseState.isLicensed() && !LicenseState.isRenewable()) {
                restoreCode = RestoreCode.WRONG_STATE;
            }
            // The store is created before startSetup because the setup callback and
            // InventoryListener both call into it.
            store = new PurchaseStore(prefs, orderStorage);
            initialized = true;
            startSetup(restoreCode, context);
        }
    }

    private static void processInventory(Inventory inventory, Context context) {
        List<VerifiedPurchase> purchases = inventory.getAllPurchases();
        // Ищем купленный офлайн-продукт
        VerifiedPurchase verifiedPurchase = null;
        // Only the first purchased product whose id contains "offline" is used; every other
        // purchase in the inventory is ignored.
        for (VerifiedPurchase purchase : purchases) {
            if (purchase.productId.contains("offline")
                    && purchase.purchaseState == PurchaseState.PURCHASED) {
                verifiedPurchase = purchase;
                break;
            }
        }
        // With no match, debug builds inject a synthetic purchased offline record. Otherwise a
        // verified NO_ORDERS record carries the purchase count in error, e.g. "NOT_FOUND: 2" when
        // two non-matching purchases came back.
        if (verifiedPurchase == null) {
            verifiedPurchase = new VerifiedPurchase();
            if (Flags.debug) {
                verifiedPurchase.purchaseState = PurchaseState.PURCHASED;
                verifiedPurchase.productId = "us.evveno.android.no_ads.offline";
                verifiedPurchase.orderId = "TEST";
                verifiedPurchase.purchaseTime = System.currentTimeMillis();
                verifiedPurchase.verified = true;
            } else {
                verifiedPurchase.purchaseState = PurchaseState.NO_ORDERS;
                verifiedPurchase.verified = true;
                verifiedPurchase.error = "NOT_FOUND: " + purchases.size();
            }
        }
        DebugLog.info("Billing.Util", "Found: " + verifiedPurchase);
        store.onPurchase(verifiedPurchase, context);
    }

    public static void startSetup(RestoreCode restoreCode, Context context) {
        // Billing is skipped only when the license is both renewable and licensed; either one
        // alone still runs setup.
        if (!LicenseState.isRenewable() || !LicenseState.isLicensed()) {
            setupBilling(context, restoreCode);
        }
    }

    private static void setupBilling(Context context, RestoreCode restoreCode) {
        final BillingHelper helper = new BillingHelper();
        helper.startSetup(context, result -> {
            DebugLog.debug("Billing.Util", "IabHelper setup finished.");
            String errorMessage = null;
            boolean queried = false;
            // On setup failure the helper is disposed here; on success, disposal is left to
            // InventoryListener once the query finishes.
            if (!result.isSuccess()) {
                errorMessage = "SETUP: " + result.getMessage();
                DebugLog.warn("Billing.Util", "Problem setting up in-app billing v3: " + result);
                helper.dispose();
            } else {
                DebugLog.info("Billing.Util", "Setup successful. Querying inventory.");
                try {
                    Inventory inventory = new Inventory();
                    helper.queryInventoryAsync(inventory, new InventoryListener(helper, restoreCode, context));
                    // Set only after queryInventoryAsync returns without throwing; the actual
                    // result arrives later through InventoryListener.
                    queried = true;
                } catch (Exception e) {
                    errorMessage = "QUERY: " + String.valueOf(e);
                    DebugLog.warn("Billing.Util", "Failed to query inventory: " + e);
                }
            }
            // Запрос не выполнен: сообщаем об отсутствии заказов
            if (!queried && (SettingsHelper.getPrefs(context).getLong("noAdsLastPurchaseTime", -1) == -1
                    || restoreCode != null)) {
                // Reached only when setup or the query call failed, and either no no-ads purchase
                // time was ever saved (default -1) or the load produced a restore code. The code
                // is set before onPurchase so the store can put it into the NO_ORDERS payload.
                store.setRestoreCode(restoreCode);
                VerifiedPurchase verifiedPurchase = new VerifiedPurchase();
                verifiedPurchase.purchaseState = PurchaseState.NO_ORDERS;
                verifiedPurchase.verified = true;
                verifiedPurchase.error = errorMessage;
                store.onPurchase(verifiedPurchase, context);
            }
        });
    }

    /**
     * Query callback that keeps the helper for disposal, plus the restore code and context for
     * passing the result on to the store.
     */
    private static final class InventoryListener implements BillingHelper.OnQueryInventoryListener {
        private final BillingHelper helper;
        private final RestoreCode restoreCode;
        private final Context context;

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A RuntimeException from disposal or from processing is logged instead of being
            // thrown back into the billing helper.
            try {
                // Disposed first, whether or not the query succeeded.
                helper.dispose();
                if (result.isSuccess()) {
                    DebugLog.info("Billing.Util", "Query inventory was successful.");
                    // A clean load (null) becomes CHECK, so on this path the store always gets a
                    // non-null restore code.
                    RestoreCode r = restoreCode == null ? RestoreCode.CHECK : restoreCode;
                    getStore().setRestoreCode(r);
                    handleInventory(inventory, context);
                } else {
                    DebugLog.warn("Billing.Util", "Failed to query inventory: " + result);
                }
            } catch (RuntimeException e) {
                DebugLog.warn("Billing.Util", "Failed to query inventory: " + e);
            }
        }

        private InventoryListener(BillingHelper helper, RestoreCode restoreCode, Context context) {
            this.helper = helper;
            this.restoreCode = restoreCode;
            this.context = context;
        }
    }
}
