package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence as stored: each no-ads state, the licence keys, a tampered signature; the debug switches. */
@RunWith(RobolectricTestRunner.class)
public class LicenseStateTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // the installation id arrives from the analytics stand-in: a signed state is checked from then on
        shadowOf(Looper.getMainLooper()).idle();
        prefs = SettingsHelper.getPrefs(context);
    }

    private void store(String state) {
        SettingsHelper.saveNoAdsState(prefs, state);
        LicenseState.parseLicense(prefs);
    }

    private static String reward(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return "reward" + LicenseState.formatDateTime(c);
    }

    @Test
    public void newInstallAndLicenceKeysStayUnlicensed() {
        LicenseState.parseLicense(prefs);
        assertFalse(LicenseState.isLicensed());
        assertFalse(LicenseState.isStatusAvailable());
        assertEquals("visible", SettingsHelper.getNoAdsState(prefs));

        prefs.edit().putString("lc", "pro").putString("lcName", "Someone").putString("lcKey", "KEY")
                .putString("lcTime", "209912312359").putString("noAdsState", "active209912312359").apply();
        LicenseState.parseLicense(prefs);
        assertFalse(LicenseState.isLicensed());
        assertTrue(LicenseState.isProUpgrade());
    }

    @Test
    public void offlineIsALastingLicence() {
        store("offline");
        assertTrue(LicenseState.isLicensed());
        assertTrue(LicenseState.isUnlimited());
        assertFalse(LicenseState.isRenewable());
        assertNull(LicenseState.getExpiryDate());
    }

    @Test
    public void rewardLicensesUntilItsDate() {
        store(reward(3));
        assertTrue(LicenseState.isLicensed());
        assertTrue(LicenseState.isRenewable());
        assertFalse(LicenseState.isUnlimited());

        store(reward(-1));
        assertFalse(LicenseState.isLicensed());
        assertTrue(LicenseState.isExpired());
    }

    @Test
    public void tamperedRewardSignatureIsRefused() {
        String state = reward(30);
        store(state);
        assertEquals(state, SettingsHelper.getNoAdsState(prefs));

        prefs.edit().putString("noAdsStateSec", "0" + prefs.getString("noAdsStateSec", "")).apply();
        assertEquals("visible", SettingsHelper.getNoAdsState(prefs));
        LicenseState.parseLicense(prefs);
        assertFalse(LicenseState.isLicensed());

        prefs.edit().remove("noAdsStateSec").putString("noAdsState", state).apply();
        assertEquals("visible", SettingsHelper.getNoAdsState(prefs));
    }

    @Test
    public void everyDebugSwitchIsOff() throws IllegalAccessException {
        int count = 0;
        for (Field f : Flags.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class) {
                assertFalse(f.getName(), f.getBoolean(null));
                count++;
            }
        }
        assertEquals(7, count);
    }
}
