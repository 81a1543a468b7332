package us.evveno.android.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import us.evveno.android.billing.UpgradeActivity;

/** The older house banner: a tap opens the upgrade screen, naming the banner as the caller. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBannerTest {

    @Test
    public void tapOpensTheUpgradeScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View banner = new UpgradeBanner().makeAdView(activity);
        banner.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("banner_int_f2", started.getStringExtra("us.evveno.android.billing.extra.CALLER"));
    }
}
