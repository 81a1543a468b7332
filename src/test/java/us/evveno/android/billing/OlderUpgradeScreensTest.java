package us.evveno.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.LicenseState;
import app.settings.SettingsHelper;
import billing.BillingHelper;
import us.evveno.android.R;
import us.evveno.android.ads.UpgradeBanner;
import us.evveno.android.util.AdState;

/** The older upgrade and purchase screens, with the store's billing answering (nothing bought, nothing for sale). */
@RunWith(RobolectricTestRunner.class)
public class OlderUpgradeScreensTest {
    private BillingHelper helper;

    @Before
    public void setUp() {
        helper = new BillingHelper();
        helper.startSetup(RuntimeEnvironment.getApplication(), result -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdState.billingAvailable);
    }

    @After
    public void tearDown() {
        helper.dispose();
        AdState.billingAvailable = false;
    }

    @Test
    public void statusStepShowsAFreeInstallWithoutExpiry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class)
                .putExtra("us.evveno.android.billing.extra.STEP", 1);
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_status).getVisibility());
        assertEquals(activity.getString(R.string.free_text),
                ((TextView) activity.findViewById(R.id.premium_status)).getText().toString());
        assertEquals(activity.getString(R.string.no_expiration_text),
                ((TextView) activity.findViewById(R.id.expires_text)).getText().toString());
    }

    @Test
    public void houseAdOpensTheUpgradeScreenWithItsOwnRewardText() {
        Activity host = Robolectric.setupActivity(Activity.class);
        new UpgradeBanner().makeAdView(host).performClick();
        Intent upgrade = shadowOf(host).getNextStartedActivity();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        TextView reward = activity.findViewById(R.id.reward_text);
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertEquals("Watch a video to remove ads for a while", reward.getText().toString());
    }

    @Test
    public void purchaseWithNothingForSaleEndsInErrorAndStaysUnpaid() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        activity.findViewById(R.id.tos_box).performClick();
        activity.findViewById(R.id.purchase_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_step).getVisibility());
        assertEquals("[4:Item unavailable]",
                ((TextView) activity.findViewById(R.id.purchase_error_text)).getText().toString());
        assertNull(SettingsHelper.getPrefs(activity).getString("noAdsLastCheckTime", null));
        LicenseState.parseLicense(SettingsHelper.getPrefs(activity));
        assertFalse(LicenseState.isLicensed());
    }
}
