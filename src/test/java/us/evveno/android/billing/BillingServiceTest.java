package us.evveno.android.billing;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.evveno.android.util.AdState;

/** The older Market billing service: its billing check binds the market, which answers "unavailable". */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

    @After
    public void tearDown() {
        AdState.billingAvailable = false;
    }

    @Test
    public void billingCheckReportsBillingUnavailable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new Binder());
        final BillingService service = Robolectric.buildService(BillingService.class).create().get();
        AdState.billingAvailable = true;

        Thread worker = new Thread(() -> service.onHandleIntent(new Intent("us.evveno.android.CHECK_BILLING")));
        final Throwable[] failure = new Throwable[1];
        worker.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        worker.start();
        long end = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(worker.isAlive());
        if (failure[0] != null) throw new AssertionError(failure[0]);
        assertFalse(AdState.billingAvailable);
    }
}
