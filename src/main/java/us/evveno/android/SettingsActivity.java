/*
 * Builds the app's settings screens and applies single settings sent by intent. onCreate either
 * writes one value from a "set" intent and finishes, or hosts a SettingsFragment whose arguments
 * carry an action string. getPreferenceXml maps that action to a preference XML resource, and
 * setupPreferenceScreen sends the same action to a per-screen setup method that fills in summaries
 * and attaches change listeners. Sub-screens open through openSettingsFragment, which stores the
 * next action in the preference's extras. License state gates several options, and the theme
 * screens switch color pickers between editable stored colors and read-only style colors.
 */
package us.evveno.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.LicenseState;
import app.settings.SettingsHelper;
import app.settings.ThemeHelper;

import app.engine.FormatSettings;

import app.text.Constants;

import calc.expr.Expr;
import calc.expr.NumberUtils;
import calc.expr.RealValue;

import plot.ExpressionEngine;

import locale.PreferenceUtils;

import us.evveno.android.preference.ColorPreference;
import us.evveno.android.preference.NumberPickerPreference;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Tag passed to DebugLog when a "set" intent is logged.
     */
    private static final String TAG = "SettingsActivity";

    /**
     * Class name given to Preference.setFragment, so tapping a linked preference opens another
     * instance of this fragment class.
     */
    private static final String FRAGMENT_TAG = "us.evveno.android.SettingsFragment";

    /**
     * Null when the activity was started without an intent action, which leads onCreate to use the
     * generic settings title; otherwise it holds the intent's action, including "set".
     */
    private String action;

    /**
     * Copies the screen's title onto the activity, then runs the setup method that matches action;
     * the names here must match those in getPreferenceXml. A null or unknown action only sets the
     * title. The activity is also used as the Context for string and theme lookups.
     */
    static void setupPreferenceScreen(String action,
                                      final PreferenceManager preferenceManager,
                                      final Activity activity) {
        final SharedPreferences prefs = preferenceManager.getSharedPreferences();
        final Preference screen = preferenceManager.getPreferenceScreen();
        // The screen can be null when no preferences have been inflated yet, so the title is only
        // copied when it exists.
        if (screen != null) {
            activity.setTitle(screen.getTitle());
        }

        if ("general".equals(action)) {
            setupGeneralPreferences(prefs, preferenceManager, activity);
        } else if ("calc".equals(action)) {
            setupCalcPreferences(prefs, preferenceManager, activity);
        } else if ("calcRounding".equals(action)) {
            setupCalcRoundingPreferences(prefs, preferenceManager, activity);
        } else if ("graph".equals(action)) {
            setupGraphPreferences(prefs, preferenceManager, activity);
        } else if ("theme".equals(action)) {
            setupThemePreferences(prefs, preferenceManager, activity);
        } else if ("themeGraphColors".equals(action)) {
            setupGraphColorPreferences(preferenceManager);
        } else if ("about".equals(action)) {
            setupAboutPreferences(prefs, preferenceManager, activity);
        }
    }

    /**
     * Numbers the graph color pickers so their titles can be told apart; keys run from
     * "themeGraph2DGraphColor0" to "themeGraph2DGraphColor9".
     */
    private static void setupGraphColorPreferences(final PreferenceManager preferences) {
        final PreferenceGroup screen = preferences.getPreferenceScreen();
        // Keys missing from the XML are skipped by the null check, so a screen with fewer than ten
        // pickers still works.
        for (int i = 0; i < 10; i++) {
            var pref = (ColorPreference) screen.findPreference("themeGraph2DGraphColor" + i);
            if (pref != null) {
                String summary = pref.getTitle().toString();
                // The "#" check stops a second " #n" suffix when the screen is set up again. For i
                // = 3 a plain title gets " #4", because display numbers start at 1.
                if (!summary.contains("#")) {
                    summary += " #" + (i + 1);
                    pref.setTitle(summary);
                    pref.setDialogTitle(summary);
                }
            }
        }
    }

    /**
     * For each graph axis this pairs a scale expression field with a scale-type list, then sets up
     * the polar angle range, the parameter range and the 3D style. Each preference shows its
     * current value as the summary, reading the stored value with a default at setup, and
     * listeners keep the summary current on every change.
     */
    private static void setupGraphPreferences(final SharedPreferences prefs,
                                              final PreferenceManager preferences,
                                              final Context context) {
        // Scale values must evaluate to a real number greater than zero, so they use
        // ExpressionValidator(true), and the watcher marks bad input while the user types.
        var xScalePref = (EditTextPreference) preferences.findPreference("graphXScale");
        if (xScalePref != null) {
            xScalePref.setOnPreferenceChangeListener(new ExpressionValidator(true));
            xScalePref.setSummary(prefs.getString("graphXScale", "1"));
            // The watcher is attached to the dialog's EditText each time the dialog binds, and its
            // constructor limits the input to 10 characters.
            xScalePref.setOnBindEditTextListener(
                    editText -> editText.addTextChangedListener(new ExpressionTextWatcher(editText, true)));
        }
        var xScaleTypePref = (ListPreference) preferences.findPreference("graphXScaleType");
        if (xScaleTypePref != null) {
            // The listener gets the matching scale field so that picking "fixed" in the list
            // enables it and any other value disables it.
            xScaleTypePref.setOnPreferenceChangeListener(new ScaleTypeListener(xScalePref));
            String value = prefs.getString("graphXScaleType", "standard");
            xScaleTypePref.setSummary(PreferenceUtils.entryForValue(xScaleTypePref, value));

            // Sets the scale field's enabled state from the stored type when the screen opens.
            // With the default "standard" the field starts disabled.
            updateFixedState(xScalePref, value);
        }
        var yScalePref = (EditTextPreference) preferences.findPreference("graphYScale");
        if (yScalePref != null) {
            yScalePref.setOnPreferenceChangeListener(new ExpressionValidator(true));
            yScalePref.setSummary(prefs.getString("graphYScale", "1"));
            yScalePref.setOnBindEditTextListener(
                    editText -> editText.addTextChangedListener(new ExpressionTextWatcher(editText, true)));
        }
        var yScaleTypePref = (ListPreference) preferences.findPreference("graphYScaleType");
        if (yScaleTypePref != null) {
            yScaleTypePref.setOnPreferenceChangeListener(new ScaleTypeListener(yScalePref));
            String value = prefs.getString("graphYScaleType", "standard");
            yScaleTypePref.setSummary(PreferenceUtils.entryForValue(yScaleTypePref, value));

            updateFixedState(yScalePref, value);
        }
        var rScalePref = (EditTextPreference) preferences.findPreference("graphRScale");
        if (rScalePref != null) {
            rScalePref.setOnPreferenceChangeListener(new ExpressionValidator(true));
            rScalePref.setSummary(prefs.getString("graphRScale", "1"));
            rScalePref.setOnBindEditTextListener(
                    editText -> editText.addTextChangedListener(new ExpressionTextWatcher(editText, true)));
        }
        var rScaleTypePref = (ListPreference) preferences.findPreference("graphRScaleType");
        if (rScaleTypePref != null) {
            rScaleTypePref.setOnPreferenceChangeListener(new ScaleTypeListener(rScalePref));
            String value = prefs.getString("graphRScaleType", "standard");
            rScaleTypePref.setSummary(PreferenceUtils.entryForValue(rScaleTypePref, value));

            updateFixedState(rScalePref, value);
        }
        // The angle bounds are not validated. Their summaries only append a degree sign, for
        // example "360" becomes "360°".
        Preference pref = preferences.findPreference("graphThetaStart");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new DegreeSummaryListener());
            pref.setSummary(prefs.getString("graphThetaStart", "0") + "°");
        }
        pref = preferences.findPreference("graphThetaEnd");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new DegreeSummaryListener());
            pref.setSummary(prefs.getString("graphThetaEnd", "360") + "°");
        }
        // The start and end of the parameter range may be zero or negative, so they are validated
        // with requirePositive false; the step below requires a positive value.
        EditTextPreference tPref = (EditTextPreference) preferences.findPreference("graphTStart");
        if (tPref != null) {
            tPref.setOnPreferenceChangeListener(new ExpressionValidator(false));
            tPref.setSummary(prefs.getString("graphTStart", "0"));
            tPref.setOnBindEditTextListener(
                    editText -> editText.addTextChangedListener(new ExpressionTextWatcher(editText, false)));
        }

        tPref = (EditTextPreference) preferences.findPreference("graphTEnd");
        if (tPref != null) {
            tPref.setOnPreferenceChangeListener(new ExpressionValidator(false));
            tPref.setSummary(prefs.getString("graphTEnd", "10"));
            tPref.setOnBindEditTextListener(
                    editText -> editText.addTextChangedListener(new ExpressionTextWatcher(editText, false)));
        }

        tPref = (EditTextPreference) preferences.findPreference("graphTStep");
        if (tPref != null) {
            tPref.setOnPreferenceChangeListener(new ExpressionValidator(true));
            tPref.setSummary(prefs.getString("graphTStep", "0"));
            tPref.setOnBindEditTextListener(
                    editText -> editText.addTextChangedListener(new ExpressionTextWatcher(editText, true)));
        }

        // The summary shows the selected entry's label rather than its stored value, with "mesh"
        // used when nothing is stored.
        var threeDStylePref = (ListPreference) preferences.findPreference("graph3DStyle");
        if (threeDStylePref != null) {
            threeDStylePref.setOnPreferenceChangeListener(new PreferenceUtils.EntrySummaryListener(context, 0));

            String value = prefs.getString("graph3DStyle", "mesh");
            threeDStylePref.setSummary(PreferenceUtils.entryForValue(threeDStylePref, value));
        }
    }

    /**
     * Enables pref only when value equals "fixed". A null value therefore disables it rather than
     * throwing.
     */
    private static void updateFixedState(Preference pref, Object value) {
        pref.setEnabled("fixed".equals(value));
    }

    /**
     * Change listener for a scale-type list. It replaces the summary with the chosen entry's label
     * and toggles the linked scale field.
     */
    private static final class ScaleTypeListener implements Preference.OnPreferenceChangeListener {
        private final Preference fixedPref;

        ScaleTypeListener(Preference fixedPref) {
            this.fixedPref = fixedPref;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference pref = (ListPreference) preference;
            preference.setSummary(PreferenceUtils.entryForValue(pref, newValue.toString()));

            // The linked field can be absent from the screen, so the enable toggle is skipped when
            // it is null.
            if (fixedPref != null) {
                updateFixedState(fixedPref, newValue);
            }
            // Always accepts the change, so the new type is stored.
            return true;
        }
    }

    /**
     * Accepts any new value and shows it with a trailing degree sign.
     */
    private static final class DegreeSummaryListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString() + "°");
            return true;
        }
    }

    /**
     * Gatekeeper for expression fields. Returning false from onPreferenceChange rejects the new
     * value, so it is not stored and the old summary stays.
     */
    private static final class ExpressionValidator
            implements Preference.OnPreferenceChangeListener {
        private final boolean requirePositive;

        private ExpressionValidator(boolean requirePositive) {
            this.requirePositive = requirePositive;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String expr = newValue.toString();
            boolean isValid = ExpressionTextWatcher.checkExpression(expr, requirePositive);
            if (isValid) {
                preference.setSummary(expr);
            }
            // An invalid expression, for example "0" when requirePositive is true, returns false
            // and leaves the stored value and summary unchanged.
            return isValid;
        }
    }

    /**
     * Gives live feedback inside an expression dialog by re-checking the whole text after every
     * edit and setting an error on the field when the check fails. It shares checkExpression with
     * ExpressionValidator, so the dialog's error marker and the acceptance rule agree.
     */
    private static final class ExpressionTextWatcher implements TextWatcher {
        private final EditText editText;
        private final boolean requirePositive;

        ExpressionTextWatcher(EditText editText, boolean requirePositive) {
            this.editText = editText;
            this.requirePositive = requirePositive;

            // setFilters replaces any existing input filters with a single 10-character length
            // limit.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            editText.setError(null);

            // Checks the text already in the field when the watcher is created, so a stored value
            // that fails the check is marked as soon as the dialog opens.
            String expr = editText.getText().toString();
            showError(expr);
        }

        /**
         * Evaluates expr with a fresh FormatSettings and ExpressionEngine on every call, so no
         * state carries over between checks. Only a RealValue result can pass; with
         * requirePositive it must also convert to a double greater than zero.
         */
        private static boolean checkExpression(String expr, boolean requirePositive) {
            var formatNumbers = new FormatSettings();
            var engine = new ExpressionEngine(formatNumbers);
            Expr value = engine.evaluateString(expr);
            // For example, an expression that evaluates to the real number -2 passes when
            // requirePositive is false and fails when it is true. Any result that is not a
            // RealValue fails both ways.
            if (value instanceof RealValue && (NumberUtils.toDouble(value) > 0 || !requirePositive)) {
                return true;
            }
            return false;
        }

        /**
         * Only sets an error message when the check fails; this method never clears one.
         */
        private void showError(String expr) {
            if (!checkExpression(expr, requirePositive)) {
                editText.setError("Invalid expression");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Called after each change, with s holding the full current text rather than just the
         * edited part.
         */
        @Override
        public void afterTextChanged(Editable s) {
            showError(s.toString());
        }
    }

    /**
     * Sets up the rounding sub-screen: rounding mode, precision, and the decimal-digit picker.
     * Each summary is set once from the stored value and then kept current by its listener.
     */
    private static void setupCalcRoundingPreferences(SharedPreferences prefs,
                                                     PreferenceManager preferences,
                                                     Context context) {
        // The mode list shows its entry label, with "halfUp" as the default value.
        ListPreference roundingModePref = (ListPreference) preferences.findPreference("roundingMode");
        if (roundingModePref != null) {
            roundingModePref.setOnPreferenceChangeListener(new PreferenceUtils.EntrySummaryListener(context, 0));
            String mode = prefs.getString("roundingMode", "halfUp");
            roundingModePref.setSummary(PreferenceUtils.entryForValue(roundingModePref, mode));
        }

        var precisionPref = preferences.findPreference("roundingPrecision");
        if (precisionPref != null) {
            precisionPref.setOnPreferenceChangeListener(
                    new PreferenceUtils.FormatSummaryListener(context, R.string.rounding_precision_summary));
            precisionPref.setSummary(context.getString(R.string.rounding_precision_summary,
                    prefs.getString("roundingPrecision", "16")));
        }

        // The picker's value comes from SettingsHelper.getRoundingDigits, not from a raw
        // preference read, and it is set before the listener is attached.
        var roundingDecimalPref =
                (NumberPickerPreference) preferences.findPreference("roundingDecimal");
        if (roundingDecimalPref != null) {
            // The picker is set to this value here, so the summary below always matches what the
            // picker shows.
            int value = SettingsHelper.getRoundingDigits(prefs);
            roundingDecimalPref.setValue(value);
            roundingDecimalPref.setOnPreferenceChangeListener(new RoundingDigitsListener(context, R.string.rounding_digits_summary));
            // 17 digits means rounding is off
            if (value == 17) {
                roundingDecimalPref.setSummary(R.string.summary_off);
            } else {
                roundingDecimalPref.setSummary(context.getString(R.string.rounding_digits_summary, Integer.toString(value)));
            }
        }
    }

    /**
     * Summary listener for the digit picker. It turns the value 17 into the "off" text and formats
     * any other value with a string resource.
     */
    private static final class RoundingDigitsListener implements Preference.OnPreferenceChangeListener {
        private final Context context;
        private final int formatResId;

        RoundingDigitsListener(Context context, int formatResId) {
            this.context = context;
            this.formatResId = formatResId;
        }

        /**
         * Compares the string form, so both an Integer 17 and the string "17" select the "off"
         * summary.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("17".equals(newValue.toString())) {
                preference.setSummary(R.string.summary_off);
            } else {
                String val = newValue.toString();
                // A formatResId of zero or less shows the bare number. For example, a new value of
                // 4 with a format resource becomes getString(formatResId, "4").
                preference.setSummary(formatResId > 0 ? context.getString(formatResId, val) : val);
            }
            return true;
        }
    }

    /**
     * Makes the preference open a new SettingsFragment and puts the target action in its extras
     * under "action", the same key onCreate uses for the fragment arguments. getExtras returns the
     * preference's own Bundle, so writing to it is enough.
     */
    private static void openSettingsFragment(Preference preference, String action) {
        preference.setFragment(FRAGMENT_TAG);
        Bundle extras = preference.getExtras();
        extras.putString("action", action);
    }

    /**
     * Sets up the calculator screen: angle unit, history size, number format, complex-number form,
     * a link to the rounding sub-screen and the grouping separator.
     */
    private static void setupCalcPreferences(SharedPreferences prefs,
                                             PreferenceManager preferences, Context context) {
        Preference pref = preferences.findPreference("trigMode");
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                updateAngleUnitSummary(preference, newValue.toString());
                return true;
            });
            // Each of the three summary helpers leaves the summary unchanged for an unrecognised
            // value, so an unexpected stored string keeps the XML summary.
            updateAngleUnitSummary(pref, prefs.getString("trigMode", "radians"));
        }

        // When licensed, the history size is an editable list. When not licensed it is disabled
        // and shows a fixed summary of 10.
        ListPreference historyPref = (ListPreference) preferences.findPreference("historySize");
        if (historyPref != null) {
            if (LicenseState.isLicensed()) {
                historyPref.setOnPreferenceChangeListener(new PreferenceUtils.EntrySummaryListener(context, 0));
                historyPref.setSummary(PreferenceUtils.entryForValue(historyPref, prefs.getString("historySize", "20")));
            } else {
                historyPref.setEnabled(false);
                historyPref.setSummary(Integer.toString(10));

                // The "PRO" check keeps the " [PRO]" suffix from being added twice when the screen
                // is built again.
                String text = historyPref.getTitle().toString();
                if (!text.contains("PRO")) {
                    historyPref.setTitle(text + " [PRO]");
                }
            }
        }
        pref = preferences.findPreference("numberFormat");
        String format = prefs.getString("numberFormat", "auto");
        // Looked up here but used further down, after the format and complex-number preferences
        // are set up.
        var roundingPref = preferences.findPreference("rounding");
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                updateNumberFormatSummary(preference, newValue.toString());
                return true;
            });

            updateNumberFormatSummary(pref, format);
        }

        pref = preferences.findPreference("complexNumbers");
        String complexNumbers = prefs.getString("complexNumbers", "rect");
        if (pref != null) {
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                updateComplexNumbersSummary(preference, newValue.toString());
                return true;
            });

            updateComplexNumbersSummary(pref, complexNumbers);
        }

        // The rounding row opens the "calcRounding" screen. Its summary is computed once here, so
        // it does not update by itself while this screen stays visible.
        if (roundingPref != null) {
            openSettingsFragment(roundingPref, "calcRounding");
            updateRoundingSummary(roundingPref, prefs, context);
        }

        // The separator list shows entry labels, and the default value is an empty string.
        var separatorPref = (ListPreference) preferences.findPreference("groupingSeparator");
        if (separatorPref != null) {
            // If an entry's value equals Constants.dotSeparator, that entry's label is replaced
            // with a string resource and its value with ".", by writing into the arrays returned
            // by getEntries and getEntryValues.
            int index = separatorPref.findIndexOfValue(String.valueOf(Constants.dotSeparator));
            if (index != -1) {
                separatorPref.getEntries()[index] = context.getString(R.string.grouping_separator_dot_option);
                separatorPref.getEntryValues()[index] = ".";
            }
            separatorPref.setOnPreferenceChangeListener(new PreferenceUtils.EntrySummaryListener(context, 0));
            separatorPref.setSummary(PreferenceUtils.entryForValue(separatorPref,
                    prefs.getString("groupingSeparator", "")));
        }
    }

    /**
     * Sets up the general screen. It shows the locale picker only in some builds, marks the
     * workspace group as PRO-only when unlicensed, and formats the workspace count summary.
     */
    private static void setupGeneralPreferences(SharedPreferences prefs, PreferenceManager prefManager, Activity activity) {
        ListPreference localePref = (ListPreference) prefManager.findPreference("locale");
        if (localePref != null) {
            // The locale picker is kept and wired only when AppFlags.supportEmail is empty;
            // otherwise it is removed from the screen.
            if (TextUtils.isEmpty(AppFlags.supportEmail)) {
                PreferenceUtils.setupLocalePreference(localePref);
                localePref.setOnPreferenceChangeListener(new PreferenceUtils.LocaleChangeListener(activity));
            } else {
                // removePreference acts on the top-level screen, so this only removes the picker
                // when it is a direct child of the screen.
                prefManager.getPreferenceScreen().removePreference(localePref);
            }
        }

        // Disabling a PreferenceGroup also disables every preference inside it, so unlicensed
        // users cannot change any workspace setting.
        var pref = (PreferenceGroup) prefManager.findPreference("workspace");
        if (pref != null && !LicenseState.isLicensed()) {
            pref.setEnabled(false);

            CharSequence title = pref.getTitle();
            // A null title is left alone, and a title that already contains "PRO" does not get the
            // suffix again.
            if (title != null && !title.toString().contains("PRO")) {
                pref.setTitle(title + " [PRO]");
            }
        }

        // The count is stored as a string and formatted into the summary, with "3" as the default.
        var workspaceCountPref = prefManager.findPreference("workspaceCount");
        if (workspaceCountPref != null) {
            workspaceCountPref.setOnPreferenceChangeListener(
                    new PreferenceUtils.FormatSummaryListener(activity, R.string.workspace_count_summary));
            workspaceCountPref.setSummary(activity.getString(R.string.workspace_count_summary,
                    prefs.getString("workspaceCount", "3")));
        }
    }

    /**
     * The rounding summary shows the precision when "roundingEnabled" is true and the "off" text
     * otherwise. The flag defaults to false, so a fresh install shows "off".
     */
    private static void updateRoundingSummary(Preference preference, SharedPreferences prefs, Context context) {
        if (prefs.getBoolean("roundingEnabled", false)) {
            preference.setSummary(context.getString(R.string.rounding_precision_summary,
                    prefs.getString("roundingPrecision", "16")));
        } else {
            preference.setSummary(R.string.summary_off);
        }
    }

    /**
     * Maps "radians" or "degrees" to a summary resource. Any other value returns early and leaves
     * the current summary as it is.
     */
    private static void updateAngleUnitSummary(Preference preference, String value) {
        int id;
        if ("radians".equals(value)) {
            id = R.string.degrees_radians_radians_summary;
        } else if ("degrees".equals(value)) {
            id = R.string.degrees_radians_degrees_summary;
        } else {
            return;
        }
        preference.setSummary(id);
    }

    /**
     * The "auto" value uses an option-label string, while the other three formats use summary
     * strings. Unknown values leave the summary as it is.
     */
    private static void updateNumberFormatSummary(Preference preference, String value) {
        int id;
        if ("auto".equals(value)) {
            id = R.string.number_format_auto_option;
        } else if ("decimal".equals(value)) {
            id = R.string.number_format_decimal_summary;
        } else if ("scientific".equals(value)) {
            id = R.string.number_format_scientific_summary;
        } else if ("engineering".equals(value)) {
            id = R.string.number_format_engineering_summary;
        } else {
            return;
        }
        preference.setSummary(id);
    }

    /**
     * Covers "auto", "rect" and "polar". Any other value leaves the summary untouched.
     */
    private static void updateComplexNumbersSummary(Preference preference, String value) {
        int id;
        if ("auto".equals(value)) {
            id = R.string.complex_numbers_auto_option;
        } else if ("rect".equals(value)) {
            id = R.string.complex_numbers_rectangular_option;
        } else if ("polar".equals(value)) {
            id = R.string.complex_numbers_polar_option;
        } else {
            return;
        }
        preference.setSummary(id);
    }

    /**
     * Chooses between the dark and light base styles. "light" and "dark" are fixed, and "default"
     * follows the system night mode unless useNightModeForDefault is true. Every other value,
     * including "custom", returns useNightModeForDefault. For example, the calculator and table
     * call with false, so "custom" uses the light base; the 2D graph calls with true, so both
     * "default" and "custom" use the dark base.
     */
    private static boolean isDarkTheme(String styleMode, Context context, boolean useNightModeForDefault) {
        return switch (styleMode) {
            case "light" -> false;
            case "dark" -> true;
            case "default" -> useNightModeForDefault
                    || ThemeHelper.isNightMode(context.getResources().getConfiguration());
            // This branch also catches "custom" and any unknown style value.
            default -> useNightModeForDefault;
        };
    }

    /**
     * Keeps the three calculator color pickers in line with the chosen style. For "custom" with a
     * license, they become editable and persistent and show the stored color or the style's color.
     * In every other case they are disabled, not persistent, and show the base style's colors.
     */
    private static void setCalcThemeColors(String styleMode,
                                           SharedPreferences prefs,
                                           ColorPreference textPref,
                                           ColorPreference bgPref,
                                           ColorPreference gridPref,
                                           Activity activity) {
        // The base style is always resolved here, because its colors are needed both for the
        // read-only display and as fallbacks for unset custom colors.
        int resId = isDarkTheme(styleMode, activity, false) ? R.style.MathStyle_Dark : R.style.MathStyle_Light;
        var attrs = activity.getTheme().obtainStyledAttributes(resId, R.styleable.MathStyle);

        // A custom style without a license falls through to the read-only branch, so unlicensed
        // users only ever see style colors.
        if ("custom".equals(styleMode) && LicenseState.isLicensed()) {
            // isPersistent works as the marker for "already editable". A picker that is already
            // persistent is left as it is, so re-selecting "custom" does not reload its color over
            // what the user has picked.
            if (!textPref.isPersistent()) {
                textPref.setEnabled(true);
                textPref.setPersistent(true);
                String colorValue = prefs.getString("themeCalcTextColor", null);
                if (colorValue != null) {
                    textPref.setColor(Color.parseColor(colorValue));
                } else {
                    // Used when no custom color has been stored yet. The value 0 is returned if
                    // the style does not define the attribute.
                    textPref.setColor(attrs.getColor(R.styleable.MathStyle_mathTextColor,
                            0));
                }
            }

            if (!bgPref.isPersistent()) {
                bgPref.setEnabled(true);
                bgPref.setPersistent(true);
                String colorValue = prefs.getString("themeCalcBackgroundColor", null);
                if (colorValue != null) {
                    bgPref.setColor(Color.parseColor(colorValue));
                } else {
                    bgPref.setColor(attrs.getColor(R.styleable.MathStyle_mathBackgroundColor,
                            0));
                }
            }

            if (!gridPref.isPersistent()) {
                gridPref.setEnabled(true);
                gridPref.setPersistent(true);
                String colorValue = prefs.getString("themeCalcGridColor", null);
                if (colorValue != null) {
                    gridPref.setColor(Color.parseColor(colorValue));
                } else {
                    gridPref.setColor(attrs.getColor(R.styleable.MathStyle_mathGridColor, 0));
                }
            }
        } else {
            // setColorPreference turns persistence off before setting the color, so the style
            // color is only displayed and not stored as the user's custom color.
            setColorPreference(textPref, attrs.getColor(R.styleable.MathStyle_mathTextColor, 0));
            setColorPreference(bgPref, attrs.getColor(R.styleable.MathStyle_mathBackgroundColor, 0));
            setColorPreference(gridPref, attrs.getColor(R.styleable.MathStyle_mathGridColor, 0));
        }

        // TypedArray objects from obtainStyledAttributes must be recycled after use, so this comes
        // after every read.
        attrs.recycle();
    }

    /**
     * Same pattern as the calculator colors, for the 2D graph background and axis, plus enabling
     * or disabling the link to the per-graph color screen. This method calls isDarkTheme with
     * true, so the dark graph style is chosen for every value except "light".
     */
    private static void setGraph2DThemeColors(String styleMode,
                                              SharedPreferences prefs,
                                              ColorPreference bgPref,
                                              ColorPreference axisPref,
                                              Preference graphColorsPref,
                                              Activity activity) {
        int resId = isDarkTheme(styleMode, activity, true) ? R.style.GraphStyle_Dark : R.style.GraphStyle_Light;
        var attrs = activity.getTheme().obtainStyledAttributes(resId, R.styleable.GraphStyle);

        if ("custom".equals(styleMode) && LicenseState.isLicensed()) {
            if (!bgPref.isPersistent()) {
                bgPref.setEnabled(true);
                bgPref.setPersistent(true);
                String colorValue = prefs.getString("themeGraph2DBackgroundColor", null);
                if (colorValue != null) {
                    bgPref.setColor(Color.parseColor(colorValue));
                } else {
                    bgPref.setColor(attrs.getColor(2, 0));
                }
            }
            if (!axisPref.isPersistent()) {
                axisPref.setEnabled(true);
                axisPref.setPersistent(true);
                String colorValue = prefs.getString("themeGraph2DAxisColor", null);
                if (colorValue != null) {
                    axisPref.setColor(Color.parseColor(colorValue));
                } else {
                    axisPref.setColor(attrs.getColor(1, 0));
                }
            }

            // The per-graph color screen can only be opened when the custom style is active and
            // the user is licensed.
            graphColorsPref.setEnabled(true);
        } else {
            setColorPreference(bgPref, attrs.getColor(2, 0));
            setColorPreference(axisPref, attrs.getColor(1, 0));

            graphColorsPref.setEnabled(false);
        }

        attrs.recycle();
    }

    /**
     * Same pattern as the calculator colors, for the four table colors: text, background, grid and
     * rule.
     */
    private static void setTableThemeColors(String styleMode,
                                            SharedPreferences prefs,
                                            ColorPreference textPref,
                                            ColorPreference bgPref,
                                            ColorPreference gridPref,
                                            ColorPreference rulePref,
                                            Activity activity) {
        // Called with useNightModeForDefault false, so "default" follows the system night mode and
        // "custom" uses the light table style.
        int resId = isDarkTheme(styleMode, activity, false) ? R.style.TableStyle_Dark : R.style.TableStyle_Light;
        var attrs = activity.getTheme().obtainStyledAttributes(resId, R.styleable.TableStyle);

        // Each picker is only switched to editable once, by the same isPersistent check used for
        // the calculator colors.
        if ("custom".equals(styleMode) && LicenseState.isLicensed()) {
            if (!textPref.isPersistent()) {
                textPref.setEnabled(true);
                textPref.setPersistent(true);
                String colorValue = prefs.getString("themeTableTextColor", null);
                if (colorValue != null) {
                    textPref.setColor(Color.parseColor(colorValue));
                } else {
                    textPref.setColor(attrs.getColor(R.styleable.TableStyle_graphTextColor, 0));
                }
            }
            if (!bgPref.isPersistent()) {
                bgPref.setEnabled(true);
                bgPref.setPersistent(true);
                String colorValue = prefs.getString("themeTableBackgroundColor", null);
                if (colorValue != null) {
                    bgPref.setColor(Color.parseColor(colorValue));
                } else {
                    bgPref.setColor(attrs.getColor(R.styleable.TableStyle_graphBackgroundColor, 0));
                }
            }

            if (!gridPref.isPersistent()) {
                gridPref.setEnabled(true);
                gridPref.setPersistent(true);
                String colorValue = prefs.getString("themeTableGridColor", null);
                if (colorValue != null) {
                    gridPref.setColor(Color.parseColor(colorValue));
                } else {
                    gridPref.setColor(attrs.getColor(R.styleable.TableStyle_tableGridColor,
                            0));
                }
            }

            if (!rulePref.isPersistent()) {
                rulePref.setEnabled(true);
                rulePref.setPersistent(true);
                String colorValue = prefs.getString("themeTableRuleColor", null);
                if (colorValue != null) {
                    rulePref.setColor(Color.parseColor(colorValue));
                } else {
                    rulePref.setColor(attrs.getColor(R.styleable.TableStyle_tableRuleColor, 0));
                }
            }
        } else {
            setColorPreference(textPref, attrs.getColor(R.styleable.TableStyle_graphTextColor, 0));
            setColorPreference(bgPref, attrs.getColor(R.styleable.TableStyle_graphBackgroundColor, 0));
            setColorPreference(gridPref, attrs.getColor(R.styleable.TableStyle_tableGridColor, 0));
            setColorPreference(rulePref, attrs.getColor(R.styleable.TableStyle_tableRuleColor, 0));
        }

        attrs.recycle();
    }

    /**
     * Puts a picker into read-only display mode: disabled, not persistent, and showing the given
     * color. The setup methods above switch it back by checking isPersistent.
     */
    private static void setColorPreference(ColorPreference pref, int color) {
        pref.setEnabled(false);
        pref.setPersistent(false);
        pref.setColor(color);
    }

    /**
     * Sets up the theme screen in three parallel parts: calculator, 2D graph and table. Each part
     * reads its style list, sets the initial state of its color pickers, and adds a listener that
     * repeats that step for every newly chosen style. The listeners capture the picker references
     * found here.
     */
    private static void setupThemePreferences(SharedPreferences prefs,
                                               PreferenceManager preferences,
                                               Activity activity) {
        var themePref = (ListPreference) preferences.findPreference("theme");
        if (themePref != null) {
            themePref.setOnPreferenceChangeListener(new PreferenceUtils.NightModeListener());
        }

        ColorPreference calcTextPref = (ColorPreference) preferences.findPreference("themeCalcTextColor");
        ColorPreference calcBgPref = (ColorPreference) preferences.findPreference("themeCalcBackgroundColor");
        ColorPreference calcGridPref = (ColorPreference) preferences.findPreference("themeCalcGridColor");
        var calcStylePref = (ListPreference) preferences.findPreference("themeCalcStyle");
        // When unlicensed, the calculator style is forced to "default" and locked, and the grid
        // toggle is disabled. This happens before the colors are applied, so getValue below
        // returns "default".
        if (!LicenseState.isLicensed()) {
            calcStylePref.setEnabled(false);
            calcStylePref.setValue("default");

            var calcGridOnPref = preferences.findPreference("themeCalcGridOn");
            calcGridOnPref.setEnabled(false);
        }

        // Applies the colors for the style stored now, so the pickers are right before any change.
        setCalcThemeColors(calcStylePref.getValue(), prefs, calcTextPref, calcBgPref, calcGridPref, activity);

        // The listener runs before the new value is stored and receives it as newValue, so it
        // passes that value on rather than reading the list.
        calcStylePref.setOnPreferenceChangeListener((preference, newValue) -> {
            setCalcThemeColors((String) newValue, prefs, calcTextPref, calcBgPref, calcGridPref, activity);
            return true;
        });

        ColorPreference graph2dBgPref = (ColorPreference) preferences.findPreference("themeGraph2DBackgroundColor");
        ColorPreference graph2dAxisPref = (ColorPreference) preferences.findPreference("themeGraph2DAxisColor");
        // Read without a cast because this entry only opens the graph-color sub-screen.
        var graph2dGraphColorPref = preferences.findPreference("themeGraph2DGraphColor");
        if (graph2dGraphColorPref != null) {
            openSettingsFragment(graph2dGraphColorPref, "themeGraphColors");
        }

        // The value is read into mode before any license reset below, so an unlicensed "custom"
        // still reaches setGraph2DThemeColors as "custom". The license check there then chooses
        // the read-only branch, and isDarkTheme maps "custom" to the dark style.
        ListPreference graph2dStylePref = (ListPreference) preferences.findPreference("themeGraph2DStyle");
        String mode = graph2dStylePref.getValue();
        if (!LicenseState.isLicensed()) {
            // Unlike the calculator and table lists, this list is not disabled when unlicensed,
            // and only a stored "custom" is reset.
            if ("custom".equals(mode)) {
                graph2dStylePref.setValue("default");
            }
            var check = preferences.findPreference("themeGraph2DGridOn");
            check.setEnabled(false);
        }

        // Sets the initial state of the graph color pickers and of the link to the graph-color
        // screen.
        setGraph2DThemeColors(mode, prefs, graph2dBgPref, graph2dAxisPref, graph2dGraphColorPref, activity);

        graph2dStylePref.setOnPreferenceChangeListener((preference, newValue) -> {
            setGraph2DThemeColors((String) newValue, prefs, graph2dBgPref, graph2dAxisPref,
                    graph2dGraphColorPref, activity);
            return true;
        });

        ColorPreference tableTextPref = (ColorPreference) preferences.findPreference("themeTableTextColor");
        ColorPreference tableBgPref = (ColorPreference) preferences.findPreference("themeTableBackgroundColor");
        ColorPreference tableGridPref = (ColorPreference) preferences.findPreference("themeTableGridColor");
        // The " #1" and " #2" suffixes tell the table grid and rule colors apart. The "#" check
        // keeps them from being added twice when the screen is rebuilt.
        String summary = tableGridPref.getTitle().toString();
        if (!summary.contains("#")) {
            summary += " #1";
            tableGridPref.setTitle(summary);
            tableGridPref.setDialogTitle(summary);
        }
        ColorPreference tableRulePref = (ColorPreference) preferences.findPreference("themeTableRuleColor");
        summary = tableRulePref.getTitle().toString();
        if (!summary.contains("#")) {
            summary += " #2";
            tableRulePref.setTitle(summary);
            tableRulePref.setDialogTitle(summary);
        }

        // Same license lock as the calculator style: when unlicensed the table style is disabled
        // and set to "default" before its colors are applied.
        var tableStylePref = (ListPreference) preferences.findPreference("themeTableStyle");
        if (!LicenseState.isLicensed()) {
            tableStylePref.setEnabled(false);
            tableStylePref.setValue("default");
        }

        // Initial table colors come from the style value stored now.
        setTableThemeColors(tableStylePref.getValue(), prefs, tableTextPref, tableBgPref,
                tableGridPref, tableRulePref, activity);

        tableStylePref.setOnPreferenceChangeListener((preference, newValue) -> {
            setTableThemeColors((String) newValue, prefs, tableTextPref, tableBgPref,
                    tableGridPref, tableRulePref, activity);
            return true;
        });
    }

    /**
     * Fills in the about screen: the license summary, a hidden way to remove a stored license, and
     * a build suffix on the version summary.
     */
    private static void setupAboutPreferences(SharedPreferences prefs,
                                              PreferenceManager preferenceManager,
                                              Context context) {
        Preference licensePref = preferenceManager.findPreference("lcName");
        if (licensePref != null) {
            // A stored license name takes priority over LicenseState when choosing the summary.
            var licenseName = prefs.getString("lcName", null);

            // With no stored name, the summary depends on LicenseState: a package name ending in
            // "trial" shows the trial text, a renewable license shows the reward text, any other
            // license shows the personal text, and no license shows the free text.
            if (licenseName == null) {
                if (LicenseState.isLicensed()) {
                    if (context.getPackageName().endsWith("trial")) {
                        licensePref.setSummary(R.string.license_summary_trial);
                    } else if (LicenseState.isRenewable()) {
                        licensePref.setSummary(R.string.license_summary_reward);
                    } else {
                        licensePref.setSummary(R.string.license_summary_personal);
                    }
                } else {
                    licensePref.setSummary(R.string.license_summary_free);
                }
            } else {
                licensePref.setSummary(licenseName);

                // Removing the license is offered after five clicks
                licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    // The counter is a field of this listener instance, so it keeps counting
                    // across clicks for as long as the listener exists.
                    int clickCount;

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The counter is never reset, so every click from the fifth onward shows
                        // the dialog again.
                        if (++clickCount >= 5) {
                            var dialog = createLicenseDialog(
                                    prefs, licensePref, preferenceManager, context);
                            dialog.show();
                        }
                        return true;
                    }
                });
            }
        }

        // The suffix is added only when AppFlags.userAgentSuffix is not empty, and the '(' check
        // stops it from being appended a second time.
        if (!TextUtils.isEmpty(AppFlags.userAgentSuffix)) {
            Preference pref = preferenceManager.findPreference("versionName");
            if (pref != null) {
                String summary = pref.getSummary().toString();
                if (summary.indexOf('(') == -1) {
                    summary += " (" + AppFlags.userAgentSuffix + ")";
                    pref.setSummary(summary);
                }
            }
        }
    }

    /**
     * Returns the XML resource for an action. This list must match setupPreferenceScreen. For
     * example, "themeGraphColors" returns settings_theme_graph_colors.
     */
    static int getPreferenceXml(String action) {
        if ("general".equals(action)) {
            return R.xml.settings_general;
        } else if ("calc".equals(action)) {
            return R.xml.settings_calc;
        } else if ("calcRounding".equals(action)) {
            return R.xml.settings_calc_rounding;
        } else if ("graph".equals(action)) {
            return R.xml.settings_graph;
        } else if ("theme".equals(action)) {
            return R.xml.settings_theme;
        } else if ("themeGraphColors".equals(action)) {
            return R.xml.settings_theme_graph_colors;
        } else if ("about".equals(action)) {
            return R.xml.settings_about;
        }
        // A null or unrecognised action, including "set", falls back to the root settings XML.
        return R.xml.settings;
    }

    /**
     * Builds, but does not show, the confirmation dialog for removing the stored license.
     */
    private static AlertDialog createLicenseDialog(
            SharedPreferences prefs, Preference licensePref,
            PreferenceManager manager, Context context) {
        var builder = new AlertDialog.Builder(context);
        builder.setMessage("Remove license?");
        builder.setPositiveButton(android.R.string.yes,
                (d, w) -> {
                    // All three license keys are removed in one editor. apply() writes them in the
                    // background and does not report failure.
                    SharedPreferences.Editor e = prefs.edit();
                    e.remove("lcName");
                    e.remove("lc");
                    e.remove("lcManager");
                    e.apply();

                    // The no-ads state is set to "visible" after the license keys are removed.
                    SettingsHelper.saveNoAdsState(prefs, "visible");

                    // The license row is removed from the screen straight away, so the user cannot
                    // open the dialog again.
                    manager.getPreferenceScreen().removePreference(licensePref);
                });
        // A null listener on the negative button only closes the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        return builder.create();
    }

    /**
     * Up navigation first pops the fragment back stack, so a sub-screen returns to its parent
     * screen. Only when there is nothing to pop does the default behaviour run.
     */
    @Override
    public boolean onSupportNavigateUp() {
        var manager = this.getSupportFragmentManager();
        if (manager.popBackStackImmediate()) return true;
        return super.onSupportNavigateUp();
    }

    /**
     * Sets up the edge-to-edge layout and toolbar, handles a "set" intent, and adds the settings
     * fragment on the first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content draws behind the system bars, and the inset listener below adds bottom
        // padding for them.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        setContentView(R.layout.settings);
        setSupportActionBar(findViewById(R.id.app_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only the bottom system-bar inset becomes padding. Returning CONSUMED stops the insets
        // from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings), (view, insets) -> {
            view.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        var intent = getIntent();
        // action is only assigned when the intent is not null. With a null intent it stays null,
        // which leads to the generic title below.
        if (intent != null && "set".equals(action = intent.getAction())) {
            String type = intent.getStringExtra("type");
            String key = intent.getStringExtra("key");
            String value = intent.getStringExtra("value");
            DebugLog.info(TAG, "set type=" + type + " key=" + key + " value=" + value);
            // With a null value nothing is written, but the activity still finishes.
            if (value != null) {
                // The preferences name is set from a string resource before getPrefs is called.
                SettingsHelper.setPrefsName(getResources().getString(R.string.preferences));
                var prefs = SettingsHelper.getPrefs(this);
                var editor = prefs.edit();
                // "boolean" never throws: parseBoolean returns true only for "true" in any case.
                // The "int", "long" and "float" parses throw NumberFormatException on bad text.
                // For example, type "int" with value "5" stores the integer 5.
                if ("boolean".equals(type)) {
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else if ("int".equals(type)) {
                    editor.putInt(key, Integer.parseInt(value));
                } else if ("long".equals(type)) {
                    editor.putLong(key, Long.parseLong(value));
                } else if ("float".equals(type)) {
                    editor.putFloat(key, Float.parseFloat(value));
                } else {
                    // A null or unrecognised type stores the value as a string.
                    editor.putString(key, value);
                }
                editor.apply();
            }
            // finish() only marks the activity to close, so the rest of onCreate still runs.
            finish();
        }

        // With no action the generic settings title is used; otherwise the title comes from the
        // preference screen in setupPreferenceScreen.
        if (action == null) {
            setTitle(R.string.settings_name);
        }

        // The fragment is only added on the first creation. After a recreation the fragment
        // manager restores the existing fragment, and adding another would replace it.
        if (savedInstanceState == null) {
            var settingsFragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putString("action", action);
            settingsFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, settingsFragment)
                    .commit();
        }
    }

    /**
     * The toolbar's home button runs the same Up logic. If there is nothing to pop and the default
     * Up handling does not navigate, the activity is finished instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        var id = item.getItemId();
        if (id == android.R.id.home) {
            if (!onSupportNavigateUp()) {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
