package us.evveno.android.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.TestAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.LicenseState;
import app.settings.SettingsHelper;
import us.evveno.android.R;
import us.evveno.android.UpgradeActivity;
import us.evveno.android.reward.RewardActivity;

/** The house ads: the ads SDK (its stand-in) requests the app's custom events by name and passes taps on. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    private Activity activity;
    private FrameLayout slot;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        LicenseState.parseLicense(SettingsHelper.getPrefs(activity));
    }

    @After
    public void tearDown() {
        TestAds.clear();
    }

    /** A banner slot of a screen whose ad comes from the custom event className with parameter. */
    private void load(Class<?> className, String parameter) {
        TestAds.provideCustomEvent(className.getName(), parameter);
        slot = new FrameLayout(activity);
        slot.setId(R.id.adLayout);
        AdUtils.getAdContainer(slot).onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps the promotion in the slot; the screen it opens. */
    private Intent tap() {
        ((ViewGroup) slot.getChildAt(0)).getChildAt(0).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rewardBannerOpensTheRewardScreen() {
        load(RewardBanner.class, "VideoAds");
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(RewardActivity.class.getName(), tap().getComponent().getClassName());
    }

    @Test
    public void upgradeAdEventOpensTheUpgradeScreen() {
        load(UpgradeAdEvent.class, "Upgrade");
        assertEquals(View.VISIBLE, slot.getVisibility());
        Intent started = tap();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("banner_int_g1", started.getStringExtra("us.evveno.android.billing.extra.CALLER"));
    }

    @Test
    public void rewardBannerKeepsToItsDailyCap() {
        // "VideoAds:1": the count of the day runs 1, 2; the third request is refused
        load(RewardBanner.class, "VideoAds:1");
        assertEquals(View.VISIBLE, slot.getVisibility());
        load(RewardBanner.class, "VideoAds:1");
        assertEquals(View.VISIBLE, slot.getVisibility());
        load(RewardBanner.class, "VideoAds:1");
        assertEquals(View.GONE, slot.getVisibility());
    }
}
