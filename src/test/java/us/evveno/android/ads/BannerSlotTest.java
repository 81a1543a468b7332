package us.evveno.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.TestAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.LicenseState;
import app.settings.SettingsHelper;
import us.evveno.android.R;

/** The banner slot and the interstitial show only a loaded ad, and never for a no-ads state. */
@RunWith(RobolectricTestRunner.class)
public class BannerSlotTest {

    private int slotAfterCreate(Context context) {
        FrameLayout slot = new FrameLayout(context);
        slot.setId(R.id.adLayout);
        AdUtils.getAdContainer(slot).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        return slot.getVisibility();
    }

    @After
    public void tearDown() {
        TestAds.clear();
    }

    @Test
    public void slotShowsOnlyAnAdForAnInstallWithAds() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        LicenseState.parseLicense(prefs);
        assertEquals("no ad", View.GONE, slotAfterCreate(context));

        TestAds.provideBanner();
        assertEquals(View.VISIBLE, slotAfterCreate(context));

        SettingsHelper.saveNoAdsState(prefs, "offline");
        LicenseState.parseLicense(prefs);
        TestAds.provideBanner();
        assertEquals("no-ads state", View.GONE, slotAfterCreate(context));
    }

    @Test
    public void interstitialShowsOnlyALoadedAdForAnInstallWithAds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = SettingsHelper.getPrefs(activity);
        LicenseState.parseLicense(prefs);
        AdInterstitial interstitial = AdUtils.getAdInterstitial(activity);
        interstitial.load(activity);
        shadowOf(Looper.getMainLooper()).idle();
        interstitial.show(activity);
        assertEquals("no ad", 0, TestAds.fullScreenShown());

        TestAds.provideInterstitial();
        interstitial.load(activity);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsHelper.saveNoAdsState(prefs, "offline");
        LicenseState.parseLicense(prefs);
        interstitial.show(activity);
        assertEquals("no-ads state", 0, TestAds.fullScreenShown());
        assertNull(AdUtils.getAdInterstitial(activity));
    }
}
