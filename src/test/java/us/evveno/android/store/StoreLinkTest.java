package us.evveno.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import us.evveno.android.CommonApplication;

/** R.string.default_store picks Google Play; its link opens the app's page in the Play Store app. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    @Test
    public void storeLinkOpensThePlayStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppStore store = CommonApplication.getStore();
        assertTrue(store instanceof GooglePlayStore);

        assertTrue(store.openAppDetailsPage(activity, "us.evveno.android.calc.edu", "utm_source=app"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=us.evveno.android.calc.edu&referrer=utm_source%3Dapp",
                intent.getDataString());
    }
}
