package us.evveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.engine.FormatSettings;
import app.expr3.MathConfig;
import app.settings.LicenseState;
import app.settings.SettingsHelper;
import plot.Worksheet;
import us.evveno.android.math.MathView;
import us.evveno.android.preference.PreferenceDialogsTest;

/** The settings screens as a user works them, and where the calculator reads what they store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unlicensed() {
        SettingsHelper.getPrefs(context).edit().clear().commit();
        LicenseState.parseLicense(SettingsHelper.getPrefs(context));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private SettingsActivity activity;

    private SettingsFragment open(String action) {
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(action)).setup().get();
        return shown();
    }

    private SettingsFragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static AlertDialog dialog(SettingsFragment screen) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) f.requireDialog();
    }

    /** Taps the list preference, then the entry with this value. */
    static void choose(SettingsFragment screen, String key, String value) {
        ListPreference pref = screen.findPreference(key);
        pref.performClick();
        ListView list = dialog(screen).getListView();
        int index = pref.findIndexOfValue(value);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A worksheet row, as the calculator runs it with the settings of a workspace. */
    private String row(int workspace, String text) {
        FormatSettings config = SettingsHelper.toCalcConfig(SettingsHelper.getWorkspaceSettings(context, workspace));
        return new Worksheet(config).row(text);
    }

    @Test
    public void eachSectionOpensFromItsAction() {
        String[][] sections = {{"general", "locale"}, {"calc", "trigMode"}, {"calcRounding", "roundingDecimal"},
                {"graph", "graphXScale"}, {"theme", "themeCalcStyle"}, {"themeGraphColors", "themeGraph2DGraphColor9"},
                {"about", "versionName"}};
        for (String[] section : sections) {
            assertNotNull(section[0], open(section[0]).findPreference(section[1]));
        }
        // the root lists the sections; a tap opens one, and calc's rounding entry opens calcRounding
        SettingsFragment root = open(null);
        assertEquals(activity.getString(R.string.settings_name), activity.getTitle().toString());
        root.getPreferenceScreen().getPreference(1).performClick();
        SettingsFragment calc = shown();
        assertEquals(activity.getString(R.string.settings_calc_title), activity.getTitle().toString());
        calc.findPreference("rounding").performClick();
        assertNotNull(shown().findPreference("roundingMode"));
    }

    @Test
    public void sciAndEngNumberFormatsReachTheCalculator() {
        assertEquals("1500", row(1, "1500.0"));
        choose(open("calc"), "numberFormat", "scientific");
        assertEquals("scientific", SettingsHelper.getPrefs(context).getString("numberFormat", null));
        assertEquals("1.5E+3", row(1, "1500.0"));
        // Eng: Sci with the exponent a multiple of 3
        choose(open("calc"), "numberFormat", "engineering");
        assertEquals("123.456789E+6", row(1, "123456.789*1000"));
        assertEquals("125E-3", row(1, "1/8"));
    }

    @Test
    public void significantDigitsRoundTheRows() {
        SettingsFragment rounding = open("calcRounding");
        rounding.findPreference("roundingEnabled").performClick();
        rounding.findPreference("roundingDecimal").performClick();
        AlertDialog dialog = dialog(rounding);
        PreferenceDialogsTest.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 significant digits", rounding.findPreference("roundingDecimal").getSummary().toString());
        assertEquals("143", row(1, "1000/7"));
    }

    @Test
    public void angleSettingChangesSin90() {
        assertEquals("1", row(1, "sin(π/2)"));
        choose(open("calc"), "trigMode", "degrees");
        assertEquals("1", row(1, "sin(90)"));
    }

    @Test
    public void historyOver10IsRefusedUnlicensed() {
        Preference history = open("calc").findPreference("historySize");
        assertFalse(history.isEnabled());
        assertTrue(history.getTitle().toString().endsWith("[PRO]"));
        assertEquals("10", history.getSummary().toString());
        // a stored size (e.g. left from a lapsed licence) is not used
        SettingsHelper.getPrefs(context).edit().putString("historySize", "100").commit();
        assertEquals(10, SettingsHelper.toCalcConfig(SettingsHelper.getWorkspaceSettings(context, 1)).getPrecision());
    }

    private static void assertDarkAndReadable(int background, int text) {
        assertTrue(Integer.toHexString(background), ColorUtils.calculateLuminance(background) < 0.05);
        assertTrue(Integer.toHexString(text), ColorUtils.calculateContrast(text, background) > 7);
    }

    @Test
    public void themeNightModeLockedStylesAndReset() {
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        prefs.edit().putBoolean("themeCalcGridOn", false).putString("themeGraph2DGraphColor3", "#123456").commit();
        SettingsFragment theme = open("theme");
        // custom colours need a licence
        ListPreference calcStyle = theme.findPreference("themeCalcStyle");
        assertFalse(calcStyle.isEnabled());
        assertFalse(theme.findPreference("themeCalcTextColor").isEnabled());

        shadowOf(activity).clickMenuItem(R.id.menuReset);
        assertTrue(((SwitchPreference) theme.findPreference("themeCalcGridOn")).isChecked());
        assertTrue(prefs.getBoolean("themeCalcGridOn", false));
        assertFalse(prefs.contains("themeGraph2DGraphColor3"));
        assertEquals("default", calcStyle.getValue());

        choose(theme, "theme", "dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // the theme's lists show their chosen entries, as the other lists do
        assertEquals(activity.getString(R.string.theme_dark_option), theme.findPreference("theme").getSummary().toString());
        assertEquals(activity.getString(R.string.theme_default_option), calcStyle.getSummary().toString());

        // the calculator draws dark with readable text (its worksheet, and its field on the window),
        // also after a restart; in this one test, as each change of the night mode recreates the open screens
        for (int start = 0; start < 2; start++) {
            ActivityController<CalcActivity> calc = Robolectric.buildActivity(CalcActivity.class).setup();
            MathConfig sheet = ((MathView) calc.get().findViewById(R.id.mathView)).getMathStyle();
            assertDarkAndReadable(sheet.backgroundColor, sheet.textColor);
            EditText field = calc.get().findViewById(R.id.exprText);
            assertDarkAndReadable(((ColorDrawable) calc.get().getWindow().getDecorView().getBackground()).getColor(),
                    field.getCurrentTextColor());
            calc.pause().stop().destroy();
            // a restart in the system's day mode: the application applies the stored theme
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            RuntimeEnvironment.setQualifiers("notnight");
            RuntimeEnvironment.getApplication().onCreate();
        }
    }

    @Test
    public void noAdsAndProOpenTheUpgrade() {
        open("theme");
        for (int id : new int[]{R.id.menuNoAds, R.id.menuPro}) {
            shadowOf(activity).clickMenuItem(id);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** Real text measuring: the list leaves out names a font cannot draw. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void languageListListsTheLocalesAndAChoiceIsApplied() {
        SettingsFragment general = open("general");
        ListPreference locale = general.findPreference("locale");
        assertEquals(context.getResources().getStringArray(R.array.locales).length, locale.getEntryValues().length);
        assertEquals("Deutsch", locale.getEntries()[locale.findIndexOfValue("de")].toString());
        // the workspace group needs a licence
        Preference workspaces = general.findPreference("workspace");
        assertFalse(general.findPreference("workspaceSettings").isEnabled());
        assertTrue(workspaces.getTitle().toString().endsWith("[PRO]"));

        choose(general, "locale", "de");
        // from Android 13 the system keeps the app's language (and restarts it); before, the
        // listener restarts through AppFlags.startMainActivity
        assertEquals("de", context.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals("Deutsch", locale.getSummary().toString());
    }

    @Test
    public void invalidScaleTextIsRefusedWithTheMessage() {
        SettingsFragment graph = open("graph");
        Preference scale = graph.findPreference("graphXScale");
        assertFalse(scale.isEnabled());
        choose(graph, "graphXScaleType", "fixed");
        assertTrue(scale.isEnabled());

        for (String text : new String[]{"2*", "-1", "0"}) {
            scale.performClick();
            AlertDialog dialog = dialog(graph);
            EditText edit = dialog.findViewById(android.R.id.edit);
            edit.setText(text);
            assertEquals(text, "Invalid expression", edit.getError());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1", SettingsHelper.getPrefs(context).getString("graphXScale", "1"));
        }
        scale.performClick();
        AlertDialog dialog = dialog(graph);
        EditText edit = dialog.findViewById(android.R.id.edit);
        edit.setText("2π");
        assertNull(edit.getError());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2π", SettingsHelper.getPrefs(context).getString("graphXScale", null));
        assertEquals("2π", scale.getSummary().toString());
    }

    @Test
    public void perWorkspaceFilesAgreeWithTheCalculator() {
        SharedPreferences base = SettingsHelper.getPrefs(context);
        base.edit().putBoolean("workspaceSettings", true).putInt("workspace", 2).commit();
        // unlicensed: one file for all workspaces
        choose(open("calc"), "numberFormat", "scientific");
        assertEquals("1.5E+3", row(2, "1500.0"));
        base.edit().remove("numberFormat").commit();

        // licensed (the state a verified purchase stores): workspace 2 has its own file
        SettingsHelper.saveNoAdsState(base, "offline");
        LicenseState.parseLicense(base);
        choose(open("calc"), "numberFormat", "scientific");
        assertTrue(activity.getTitle().toString().endsWith("#2"));
        assertEquals("scientific", context.getSharedPreferences("calc2", Context.MODE_PRIVATE)
                .getString("numberFormat", null));
        assertEquals("1.5E+3", row(2, "1500.0"));
        assertEquals("1500", row(1, "1500.0"));
    }

    @Test
    public void aLicenceUnlocksCustomColoursAndTheWorkspaceGroup() {
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        SettingsHelper.saveNoAdsState(prefs, "offline");
        LicenseState.parseLicense(prefs);
        assertTrue(open("general").findPreference("workspaceSettings").isEnabled());
        SettingsFragment theme = open("theme");
        assertFalse(theme.findPreference("themeCalcTextColor").isEnabled());
        choose(theme, "themeCalcStyle", "custom");
        assertTrue(theme.findPreference("themeCalcTextColor").isEnabled());
        // after a reset, the custom graph style makes its axis colour editable again
        choose(theme, "themeGraph2DStyle", "custom");
        shadowOf(activity).clickMenuItem(R.id.menuReset);
        choose(theme, "themeGraph2DStyle", "custom");
        assertTrue(theme.findPreference("themeGraph2DAxisColor").isEnabled());
    }

    @Test
    public void fiveTapsOnTheLicenceOfferItsRemoval() {
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        prefs.edit().putString("lcName", "Someone").putString("lc", "pro").putString("lcManager", "key").commit();
        SettingsFragment about = open("about");
        assertEquals(activity.getString(R.string.version_name), about.findPreference("versionName").getSummary().toString());
        Preference licence = about.findPreference("lcName");
        assertEquals("Someone", licence.getSummary().toString());
        for (int i = 0; i < 4; i++) {
            licence.performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        licence.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Remove license?", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("lcName") || prefs.contains("lc") || prefs.contains("lcManager"));
        assertNull(about.findPreference("lcName"));
    }

    @Test
    public void setActionWritesAPreferenceFromInsideTheApp() {
        Intent set = new Intent("set").putExtra("type", "boolean").putExtra("key", "workspaceSettings")
                .putExtra("value", "true");
        activity = Robolectric.buildActivity(SettingsActivity.class, set).setup().get();
        assertTrue(SettingsHelper.getPrefs(context).getBoolean("workspaceSettings", false));
        assertTrue(activity.isFinishing());
    }
}
