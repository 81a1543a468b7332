package us.evveno.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import us.evveno.android.CommonApplication;

/** The app's tracker is the Firebase one (R.string.eventsClassKey), and its events reach the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void trackedEventReachesAnalytics() {
        assertTrue(CommonApplication.getTracker() instanceof FirebaseEvents);
        assertTrue(CommonApplication.getConfigInfo() instanceof FirebaseConfig);

        CommonApplication.getTracker().trackEvent("reward", "reward_menu_click", "click");

        List<FirebaseAnalytics.Event> events =
                FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents();
        FirebaseAnalytics.Event last = events.get(events.size() - 1);
        assertEquals("reward_menu_click", last.name);
        assertEquals("reward", last.params.getString(FirebaseAnalytics.Param.ITEM_CATEGORY));
        assertEquals("click", last.params.getString(FirebaseAnalytics.Param.ITEM_NAME));
    }
}
