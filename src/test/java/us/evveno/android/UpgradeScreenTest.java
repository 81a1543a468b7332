package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppFlags;
import app.settings.LicenseState;
import app.settings.SettingsHelper;

/** The upgrade screen, opened from the menu of an unlicensed install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {

    @Test
    public void buyOpensTheStorePageOfThePaidPackage() {
        Activity menu = Robolectric.setupActivity(Activity.class);
        AppFlags.isDebugBuild = true; // the start screen ran
        LicenseState.parseLicense(SettingsHelper.getPrefs(menu));
        UpgradeActivity.launchUpgrade(menu);
        Intent upgrade = shadowOf(menu).getNextStartedActivity();

        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        activity.findViewById(R.id.buyOption).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=us.evveno.android.calc.edu&referrer="
                + "utm_source%3Dapp%26utm_medium%3Dmenu%26utm_campaign%3Dactivity_menu_f1", store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
