/*
 * Turns one purchase result into the saved no-ads state and decides whether to report it.
 * onPurchase passes on only NO_ORDERS results and products under the no-ads prefix. applyPurchase
 * maps the state to "offline" or "visible", and it writes settings and reparses the license only
 * when that state changes. startReport then records and saves the order in OrderStorage, and
 * starts a PurchaseReporter thread for a new order with a changed state, or when a report is
 * forced. Set restoreCode first, because NO_ORDERS payloads embed it.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;

import report.PurchaseReporter;

class PurchaseStore {
    private final SharedPreferences prefs;
    private final OrderStorage orderStorage;
    private RestoreCode restoreCode;

    PurchaseStore(SharedPreferences prefs, OrderStorage orderStorage) {
        this.prefs = prefs;
        this.orderStorage = orderStorage;
    }

    private boolean isNoAdsPurchase(VerifiedPurchase purchase) {
        return purchase.purchaseState == PurchaseState.NO_ORDERS
                || purchase.productId != null
                        && purchase.productId.startsWith("us.evveno.android.no_ads.");
    }

    private synchronized void applyPurchase(VerifiedPurchase purchase, Context context) {
        String productId = purchase.productId;
        boolean changed;
        boolean report = false;
        // -1 when never saved; this value and the last order id stay unchanged unless a verified
        // offline purchase supplies new ones.
        long lastPurchaseTime = prefs.getLong("noAdsLastPurchaseTime", -1);
        String noAdsState = null;
        String noAdsLastOrderId = prefs.getString("noAdsLastOrderId", null);
        boolean offline = productId != null && productId.contains("offline");

        switch (purchase.purchaseState) {
        case PURCHASED:
            // A purchased product that is unverified or not offline still yields "visible".
            if (purchase.verified && offline) {
                noAdsState = "offline";
                noAdsLastOrderId = purchase.orderId;
                lastPurchaseTime = purchase.purchaseTime;
            } else {
                noAdsState = "visible";
            }
            break;
        case UNSPECIFIED:
            noAdsState = "visible";
            break;
        case NO_ORDERS:
            noAdsState = "visible";
            // After a failed load, the payload records the restore code, e.g.
            // "restoreCode=CHANGED_DEVICE_ID", and the order id becomes the last saved no-ads
            // order. A report is forced only for a changed device id while licensed.
            if (orderStorage.hasLoadError()) {
                purchase.orderId = noAdsLastOrderId;
                purchase.payload = "restoreCode=" + restoreCode;
                if (restoreCode == RestoreCode.CHANGED_DEVICE_ID && LicenseState.isLicensed()) {
                    report = true;
                }
            } else if (orderStorage.getOrderCount() > 0 || restoreCode == RestoreCode.WRONG_STATE) {
                purchase.orderId = noAdsLastOrderId;
                purchase.payload = "restoreCode=" + restoreCode + ";count=" + orderStorage.getOrderCount();
                if (restoreCode != RestoreCode.WRONG_STATE) {
                    report = true;
                    break;
                }
                if (AppFlags.installerFlag.isEnabled() && LicenseState.isPromoEnabled()) {
                    AppFlags.installerInvalid = true;
                    AppFlags.recovered = false;
                }
                if (AppFlags.localeFlag.isEnabled()) {
                    break;
                }

                report = true;
            }
            break;
        default:
            break;
        }
        // Сохраняем настройки
        String currentState = SettingsHelper.getNoAdsState(prefs);
        // Compared against the saved state, so repeating the same result neither rewrites settings
        // nor reparses the license.
        changed = noAdsState != null && (!noAdsState.equals(currentState));
        if (changed) {
            SettingsHelper.saveNoAdsPurchase(prefs, noAdsState, lastPurchaseTime, noAdsLastOrderId);
            LicenseState.parseLicense(prefs);
        }
        startReport(purchase, context, changed, report);
    }

    private void startReport(VerifiedPurchase purchase, Context context, boolean changed,
            boolean report) {
        // Проверяем, есть ли заказ в хранилище, и если есть, обновлен ли он
        boolean newPurchase = orderStorage.updateOrder(purchase);
        orderStorage.saveOrders();

        // && binds tighter than ||, so this is (newPurchase && changed) || report; a forced report
        // goes out even for an unchanged order.
        if (newPurchase && changed || report) {
            // Отчет отправляется в отдельном потоке
            new Thread(new PurchaseReporter(context, purchase, prefs, orderStorage)).start();
        }
    }

    void onPurchase(VerifiedPurchase purchase, Context context) {
        if (isNoAdsPurchase(purchase)) {
            applyPurchase(purchase, context);
        }
    }

    void setRestoreCode(RestoreCode restoreCode) {
        this.restoreCode = restoreCode;
    }
}
