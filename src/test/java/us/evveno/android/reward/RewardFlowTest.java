package us.evveno.android.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.TestAds;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import app.settings.LicenseState;
import app.settings.SettingsHelper;
import us.evveno.android.R;
import us.evveno.android.ads.AdUtils;

/** The reward flow: intro, loading a rewarded video, then success or failure. */
@RunWith(RobolectricTestRunner.class)
public class RewardFlowTest {
    private ActivityController<RewardActivity> controller;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(RewardActivity.class);
        prefs = SettingsHelper.getPrefs(controller.get());
        // the installation id arrives from the analytics stand-in: a signed state is checked from then on
        shadowOf(Looper.getMainLooper()).idle();
        LicenseState.parseLicense(prefs);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestAds.clear();
    }

    /** Opens the screen and taps "Watch"; the ad, if any, loads and starts. */
    private void watch() {
        RewardActivity activity = controller.setup().get();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.reward_watch_button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The video covers the screen while it plays to its end, then the screen comes back. */
    private void playVideo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedAd.VIDEO_MS));
    }

    /** The app starts again: its objects are made anew and read the licence; the device keeps its files. */
    private void restart() {
        RuntimeEnvironment.getApplication().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        LicenseState.parseLicense(prefs);
    }

    private String message() {
        return ((TextView) controller.get().findViewById(R.id.rewardMessage)).getText().toString();
    }

    private static long daysFromNow(Calendar time) {
        return Math.round((time.getTimeInMillis() - System.currentTimeMillis()) / 86400000.0);
    }

    @Test
    public void noVideoShowsTheFailureStep() {
        watch();
        assertEquals(controller.get().getString(R.string.reward_failure), message());
        assertEquals("visible", SettingsHelper.getNoAdsState(prefs));
        assertFalse(LicenseState.isLicensed());
    }

    @Test
    public void watchedVideoGrantsTheRewardState() {
        TestAds.provideRewarded("reward", 1);
        watch();
        playVideo();
        assertEquals(1, TestAds.fullScreenShown());
        assertEquals(controller.get().getString(R.string.reward_success), message());
        assertTrue(SettingsHelper.getNoAdsState(prefs).startsWith("reward"));
        LicenseState.parseLicense(prefs);
        assertTrue(LicenseState.isLicensed());
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(LicenseState.getExpiryDate());
        assertEquals(AdUtils.getRewardedDays(), daysFromNow(expiry));
    }

    @Test
    public void rewardOutlastsARestartUntilItEnds() {
        TestAds.provideRewarded("reward", 1);
        watch();
        playVideo();
        restart();
        assertTrue(LicenseState.isLicensed());
        // the same install a minute after the reward's end
        Calendar ended = Calendar.getInstance();
        ended.add(Calendar.MINUTE, -1);
        SettingsHelper.saveNoAdsState(prefs, "reward" + LicenseState.formatDateTime(ended));
        restart();
        assertFalse(LicenseState.isLicensed());
    }

    @Test
    public void rewardDaysExtendARunningReward() {
        Calendar running = Calendar.getInstance();
        running.add(Calendar.DAY_OF_MONTH, 3);
        SettingsHelper.saveNoAdsState(prefs, "reward" + LicenseState.formatDateTime(running));
        LicenseState.parseLicense(prefs);
        TestAds.provideRewarded("reward", 1);
        watch();
        playVideo();
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(LicenseState.getExpiryDate());
        assertEquals(3 + AdUtils.getRewardedDays(), daysFromNow(expiry));
    }
}
