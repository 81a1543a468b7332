package us.evveno.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.settings.SettingsHelper;
import us.evveno.android.R;
import us.evveno.android.util.AppConfig;

/** The older "like to unlock" screen: off, it closes; on, the sign-in fails here and nothing is linked. */
@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest {

    @After
    public void tearDown() {
        AppConfig.facebookEnabled = false;
    }

    @Test
    public void offerOffClosesAndOnUnlocksNothing() {
        FacebookActivity closed = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals(closed.getString(R.string.facebook_disabled_text), ShadowToast.getTextOfLatestToast());

        AppConfig.facebookEnabled = true;
        FacebookActivity activity = Robolectric.buildActivity(FacebookActivity.class).setup().get();
        activity.findViewById(R.id.activateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook_error).getVisibility());
        assertFalse(FacebookActivity.isLinked(SettingsHelper.getPrefs(activity)));
    }
}
