package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;
import appserver.AppServer;
import report.PurchaseReporter;

/** The purchase restore at start, on the billing stand-in, and the purchase report to the app's server. */
@RunWith(RobolectricTestRunner.class)
public class BillingRestoreTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        prefs = SettingsHelper.getPrefs(context);
        prefs.edit().putString("deviceId", "device-A").apply();
        BillingUtil.initialized = false;
        TestPurchases.clear();
    }

    @After
    public void tearDown() {
        TestPurchases.clear();
    }

    private void restore() {
        LicenseState.parseLicense(prefs);
        BillingUtil.initialize(prefs, context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Purchase offline() throws JSONException {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"us.evveno.android.no_ads.offline\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok\"}", "sig");
    }

    @Test
    public void newInstallRestoresNothing() {
        restore();
        assertEquals("visible", SettingsHelper.getNoAdsState(prefs));
        assertFalse(LicenseState.isLicensed());
        OrderStorage orders = new OrderStorage(context, "device-A");
        assertNull(orders.loadOrders());
        assertEquals(0, orders.getOrderCount());
    }

    @Test
    public void verifiedOfflinePurchaseRemovesAdsAfterRestart() throws IOException, InterruptedException {
        AppServer server = AppServer.start(0, null);
        AppFlags.apiUrlPrefix = server.getUrlPrefix();
        TestPurchases.add(offlineUnchecked());
        restore();
        assertEquals("offline", SettingsHelper.getNoAdsState(prefs));
        // the new order is reported to the app's server from a thread of its own
        for (int i = 0; i < 100 && server.received().isEmpty(); i++) {
            Thread.sleep(50);
        }
        server.stop();
        assertEquals("purchase", server.received().get(0).kind);
        assertTrue(LicenseState.isUnlimited());
        OrderStorage orders = new OrderStorage(context, "device-A");
        assertNull(orders.loadOrders());
        assertEquals(1, orders.getOrderCount());

        // restart: the stored state is read again, and the restore finds the same purchase
        BillingUtil.initialized = false;
        restore();
        assertTrue(LicenseState.isLicensed());
        assertEquals("offline", SettingsHelper.getNoAdsState(prefs));
    }

    @Test
    public void ordersFromAnotherDeviceGiveChangedDeviceId() throws IOException {
        OrderStorage orders = new OrderStorage(context, "device-A");
        VerifiedPurchase purchase = new VerifiedPurchase(PurchaseState.PURCHASED,
                "us.evveno.android.no_ads.offline", "GPA.1", 1700000000000L, "");
        purchase.signedData = "{}";
        purchase.signature = "sig";
        orders.updateOrder(purchase);
        orders.saveOrders();
        assertEquals(RestoreCode.CHANGED_DEVICE_ID, new OrderStorage(context, "device-B").loadOrders());
    }

    @Test
    public void purchaseReportReachesTheServer() throws IOException, InterruptedException {
        AppServer server = AppServer.start(0, null);
        try {
            AppFlags.apiUrlPrefix = server.getUrlPrefix();
            VerifiedPurchase purchase = new VerifiedPurchase(PurchaseState.PURCHASED,
                    "us.evveno.android.no_ads.offline", "GPA.2", 1700000000000L, "");
            new PurchaseReporter(context, purchase, prefs, new OrderStorage(context, "device-A")).run();
            List<AppServer.Received> received = server.received();
            assertEquals(1, received.size());
            assertEquals("purchase", received.get(0).kind);
            assertTrue(received.get(0).body.contains("orderId=GPA.2"));
            assertTrue(received.get(0).userAgent.startsWith("GraphCalc/"));
            assertTrue(purchase.reported);
        } finally {
            server.stop();
        }
    }

    private static Purchase offlineUnchecked() {
        try {
            return offline();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
