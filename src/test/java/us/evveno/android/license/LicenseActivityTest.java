package us.evveno.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;
import appserver.AppServer;
import us.evveno.android.R;

/** The older licence-key screen: the key goes to the activation server, which refuses it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(0, null);
        AppFlags.apiUrlPrefix = server.getUrlPrefix();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusedKeyLeavesTheInstallUnlicensed() throws Exception {
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        activity.licenseField.setText("ABCD-1234");
        activity.findViewById(R.id.activateButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.license_status).getVisibility());

        long end = System.currentTimeMillis() + 10000;
        while (activity.activationTask != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("license", server.received().get(0).kind);
        assertTrue(server.received().get(0).body.contains("licenseKey=ABCD-1234"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.license_form).getVisibility());
        assertEquals(activity.getString(R.string.license_refused_error), activity.licenseField.getError().toString());
        assertNotEquals(Activity.RESULT_OK, activity.result);

        LicenseState.parseLicense(SettingsHelper.getPrefs(activity));
        assertFalse(LicenseState.isLicensed());
    }
}
