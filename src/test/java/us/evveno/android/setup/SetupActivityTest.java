package us.evveno.android.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppFlags;
import app.settings.SettingsHelper;
import us.evveno.android.R;

/** The first-run wizard, driven through its buttons and lists. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private static String title(SetupActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static void tapRow(SetupActivity activity, int row) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static void tap(SetupActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stepsInOrderStoreTheAngleChoiceAndTheAcceptedTerms() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        SharedPreferences prefs = SettingsHelper.getPrefs(activity);

        assertEquals("Degrees or radians", title(activity));
        tapRow(activity, 0);
        assertEquals("degrees", prefs.getString("trigMode", null));
        tap(activity, R.id.nextButton);

        assertEquals("Keyboard", title(activity));
        tap(activity, R.id.backButton);
        assertEquals("Degrees or radians", title(activity));
        tap(activity, R.id.nextButton);
        tap(activity, R.id.nextButton);

        // terms are skipped, so the examples are the last step and Next reads OK
        assertEquals("Examples", title(activity));
        assertEquals("OK", ((Button) activity.findViewById(R.id.nextButton)).getText().toString());
        assertNull(prefs.getString("acceptedTerms", null));
        tap(activity, R.id.nextButton);

        assertTrue(activity.isFinishing());
        assertTrue(prefs.getString("acceptedTerms", "").matches("accepted-v2-\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void backOnTheFirstStepLeavesTheApp() {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        AppFlags.premiumFlag = false;

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue("quit flag", AppFlags.premiumFlag);
        assertNull(SettingsHelper.getPrefs(activity).getString("acceptedTerms", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void languageStepListsTheLocalesAndAChoiceRestartsAtStepOne() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("us.evveno.android.setup.extra.STEP", 0);
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        assertEquals("Language", title(activity));

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        assertEquals(activity.getResources().getStringArray(R.array.locales).length, names.size());
        assertTrue(names.toString(), names.contains("Deutsch"));
        assertTrue(names.toString(), names.contains("Português (Brasil)"));
        assertTrue(names.toString(), names.contains("Português (Portugal)"));
        assertFalse(activity.isFinishing());

        tapRow(activity, names.indexOf("Deutsch"));

        assertEquals("de", SettingsHelper.getPrefs(activity).getString("locale", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("us.evveno.android.setup.extra.STEP", -1));
        AppFlags.resetLocale(activity);
    }
}
