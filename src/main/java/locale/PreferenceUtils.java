/*
 * Supports the settings screen's list preferences: it turns stored values into display labels,
 * builds the language list from the app's locale resource array, and supplies change listeners.
 * The listeners update summaries, set night mode and switch the app locale. setupLocalePreference
 * fills the list through availableLocales and populateLocalePreference, selects the current value
 * from the default Locale, and sets the summary through entryForLocaleTag. On API 33 and later a
 * locale change goes through LocaleManager, and on earlier releases through AppFlags, stored
 * preferences and an activity restart.
 */
package locale;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import us.evveno.android.R;
import app.settings.AppFlags;
import app.settings.SettingsHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import us.evveno.android.CommonApplication;

public abstract class PreferenceUtils {

    /**
     * Returns the label from getEntries at the value's index, or an empty string when findIndexOfValue reports -1.
     */
    public static CharSequence entryForValue(ListPreference preference, String value) {
        // Relies on getEntries being parallel to the entry values, so the index found among the
        // values also picks the matching label.
        int index = preference.findIndexOfValue(value);
        if (index != -1) {
            CharSequence[] summaries = preference.getEntries();
            return summaries[index];
        }
        return "";
    }

    public static CharSequence entryForLocaleTag(ListPreference preference, String locale) {
        // Tries the full code first, such as "pt_BR". If that is absent and longer than three
        // characters, it retries with the part before the underscore, "pt". Codes of three
        // characters or fewer, such as "tl" or "fil", get no retry.
        int index = preference.findIndexOfValue(locale);
        // fallback to language only
        if ((index == -1) && (locale.length() > 3)) {
            final int countryPos = locale.indexOf('_');
            final String lang = locale.substring(0, countryPos);
            index = preference.findIndexOfValue(lang);
        }
        if (index != -1) {
            CharSequence[] summaries = preference.getEntries();
            return summaries[index];
        }
        return "";
    }

    // Night mode values as used by AppCompatDelegate
    public static int nightModeOf(String value) {
        // "light" gives 1 and "dark" gives 2, AppCompatDelegate's no-night and night modes. Any
        // other string gives -1, which follows the system setting. A null value throws
        // NullPointerException in the switch.
        switch (value) {
            case "light":
                return 1;
            case "dark":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Builds one entry for each resource locale whose name is non-empty and measures wide enough,
     * sorted by name. The local locales array is edited in place along the way: some codes are
     * renamed, and skipped entries are blanked.
     */
    public static List<LocaleEntry> availableLocales(Context context) {
        final String[] locales = context.getResources().getStringArray(R.array.locales);
        final List<PreferenceUtils.LocaleEntry> entries = new ArrayList<>();
        Paint paint = new Paint();
        paint.setTextSize(20f);
        // From API 35, the codes iw and in are rewritten to he and id in both the language and the
        // stored value. On older releases only tl is displayed through the fil locale, while its
        // stored value stays tl.
        final boolean correctLocale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM);
        for (int i = 0; i < locales.length; ++i) {
            final String[] parts = locales[i].split("_");
            String language = parts[0];
            if (correctLocale) {
                if ("iw".equals(language)) {
                    language = "he";
                    locales[i] = "he";
                }
                else if ("in".equals(language)) {
                    language = "id";
                    locales[i] = "id";
                }
            }
            else {
                if ("tl".equals(language)) {
                    language = "fil";
                }
            }
            final Locale loc;
            if (parts.length == 1) {
                loc = new Locale(language);
            }
            else {
                // A country is kept only when an adjacent array entry starts with the same
                // language, so the array must list variants of one language next to each other.
                // For example, pt_BR next to pt_PT keeps both countries, while a lone de_DE
                // becomes the plain de locale.
                if ((i > 0 && locales[i-1].startsWith(language)) ||
                        (i < (locales.length - 1) && locales[i+1].startsWith(language))) {
                    loc = new Locale(language, parts[1]);
                }
                else {
                    loc = new Locale(language);
                }
            }
            // Each name is given in its own language, except that four languages get fixed names
            // here instead of getDisplayName's result.
            String name = loc.getDisplayName(loc);
            if ("sr".equals(language)) {
                name = "Srpski";
            }
            else if ("tg".equals(language)) {
                name = "Тоҷикӣ";
            }
            else if ("kk".equals(language)) {
                name = "Қазақ";
            }
            else if ("ky".equals(language)) {
                name = "Кыргыз";
            }
            // For example, at text size 20 a ten-character name is dropped when it measures 30 or
            // less. Blanking the stored value also stops the next entry from seeing it as a
            // same-language neighbour.
            final float measurement = paint.measureText(name);
            // Skip locales whose names are empty or render too narrow
            if (TextUtils.isEmpty(name) || measurement <= (name.length() * 3.0)) {
                locales[i] = "";
                continue;
            }
            // Append the English name for scripts beyond Latin, Greek and Cyrillic
            if (name.charAt(0) > 0x052f && name.charAt(0) < 0x3000) {
                name = name + " (" + loc.getDisplayName(Locale.US) + ")";
            }
            // Title-cases just the first char, leaving the rest as getDisplayName or the fixed
            // names gave it.
            name = Character.toTitleCase(name.charAt(0)) + name.substring(1);
            entries.add(new LocaleEntry(name, locales[i], loc));
        }

        //sort locales by name
        Collections.sort(entries);
        return entries;
    }

    /**
     * Values and labels come from the same sorted list, so index i in both arrays describes one
     * locale, which entryForValue depends on.
     */
    private static void populateLocalePreference(ListPreference preference) {
        final List<LocaleEntry> entries = availableLocales(preference.getContext());
        final String[] values = new String[entries.size()];
        final String[] labels = new String[entries.size()];
        for (int i = 0; i < entries.size(); ++i) {
            LocaleEntry entry = entries.get(i);
            values[i] = entry.getValue();
            labels[i] = entry.getName();
        }
        preference.setEntryValues(values);
        preference.setEntries(labels);
    }

    /**
     * Builds a code in the stored format from the default Locale: the language plus _COUNTRY when
     * a country is set, e.g. pt_BR. The fil language maps back to the stored tl code and drops any
     * country.
     */
    public static void setupLocalePreference(ListPreference localePreference) {
        populateLocalePreference(localePreference);
        Locale locale = Locale.getDefault();
        String localeCode = locale.getLanguage();
        if (localeCode.startsWith("fil")) {
            localeCode = "tl";
        }
        else {
            String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                localeCode = localeCode + "_" + country;
            }
        }
        Log.i("PreferenceUtils", "Current locale: " + localeCode);
        // When the exact code is not listed and has a country part, only the language is selected,
        // e.g. fr_CA selects fr. entryForLocaleTag below falls back the same way for the summary.
        if ((localePreference.findIndexOfValue(localeCode) == -1) && localeCode.length() > 3) {
            localePreference.setValue(localeCode.substring(0, localeCode.indexOf('_')));
        }
        else {
            localePreference.setValue(localeCode);
        }
        CharSequence localeName = PreferenceUtils.entryForLocaleTag(localePreference, localeCode);
        Log.i("PreferenceUtils", "Summary locale: " + localeName);
        localePreference.setSummary(localeName);
    }

    /**
     * Pairs a display name, a stored value and a Locale. Ordering compares names only, using a
     * Collator for the default locale that is taken once when the class loads, so the sort follows
     * that language's rules rather than code points.
     */
    public static class LocaleEntry implements Comparable {
        static final Collator COLLATOR = Collator.getInstance();

        String name;
        String value;
        Locale locale;

        LocaleEntry(String name, String value, Locale locale) {
            this.name = name;
            this.value = value;
            this.locale = locale;
        }

        public int compareByName(LocaleEntry another)
        {
            return COLLATOR.compare(this.name, another.name);
        }
        public String getValue() {
            return value;
        }
        public String getName() {
            return name;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(Object obj) {
            // Any argument that is not a LocaleEntry throws ClassCastException.
            return compareByName((LocaleEntry)obj);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Applies the chosen mode immediately and returns true, so the preference also stores the new
     * value.
     */
    public static final class NightModeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            AppCompatDelegate.setDefaultNightMode(nightModeOf(value.toString()));
            return true;
        }
    }

    /**
     * With a positive format resource id, the summary is that string formatted with the new value.
     * With 0 or less, it is the raw value text.
     */
    public static final class FormatSummaryListener implements Preference.OnPreferenceChangeListener {
        private final Context context;
        private final int formatResId;

        public FormatSummaryListener(Context context, int formatResId) {
            this.context = context;
            this.formatResId = formatResId;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            final CharSequence summary = (formatResId > 0) ? context.getString(formatResId, value) : value.toString();
            preference.setSummary(summary);
            return true;
        }
    }

    /**
     * Shows the entry label for the new value rather than the value itself, optionally inside a
     * format string. A value missing from the list gives an empty label, and a preference that is
     * not a ListPreference fails the cast.
     */
    public static class EntrySummaryListener implements Preference.OnPreferenceChangeListener {
        private final Context context;
        private final int formatResId;

        public EntrySummaryListener(Context context, int formatResId) {
            this.context = context;
            this.formatResId = formatResId;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            ListPreference listPreference = (ListPreference) preference;
            final CharSequence summary = PreferenceUtils.entryForValue(listPreference, value.toString());
            CharSequence result = (formatResId > 0) ? context.getString(formatResId, summary) : summary;
            preference.setSummary(result);
            return true;
        }
    }

    /**
     * Updates the summary, records a tracking event for the selection, and then applies the locale
     * in one of two ways depending on the API level.
     */
    public static final class LocaleChangeListener implements Preference.OnPreferenceChangeListener {

        private final Activity activity;

        public LocaleChangeListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String newLocale = newValue.toString();
            Log.i("PreferenceUtils", "Selected locale: " + newLocale);
            CharSequence localeName = entryForValue((ListPreference) preference, newLocale);
            Log.i("PreferenceUtils", "Summary locale: " + localeName);
            preference.setSummary(localeName);
            CommonApplication.getTracker().trackEvent("setting", "locale_set", newLocale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                // Remove the old storage of app locale, save it in locale manager
                if (AppFlags.overrideLocale != null) {
                    AppFlags.overrideLocale = null;
                    SharedPreferences.Editor prefs = SettingsHelper.getPrefs(activity).edit();
                    prefs.remove("locale");
                    prefs.apply();
                }
                
                // tl is the stored code for Filipino, but the system locale is saved as fil.
                // Underscores become hyphens to form a language tag, e.g. pt_BR becomes pt-BR.
                if (newLocale.equals("tl")) {
                    newLocale = "fil";
                }
                Locale saveLocale = Locale.forLanguageTag(newLocale.replace('_', '-'));
                Log.i("PreferenceUtils", "Save locale: " + saveLocale + "/" + saveLocale.toLanguageTag());
                LocaleManager mgr = activity.getSystemService(LocaleManager.class);
                mgr.setApplicationLocales(new LocaleList(saveLocale));
            }
            else {
                // Apply the selected locale
                if (!TextUtils.isEmpty(newLocale) && !newLocale.equals(AppFlags.localeCode) &&
                        (!AppFlags.localeCode.startsWith(newLocale) ||
                                (((ListPreference) preference).findIndexOfValue(AppFlags.localeCode) == -1))) {
                    // Reached when the new code is non-empty, differs from the current one, and
                    // either the current code does not start with it or the current code is not in
                    // the list. For example, moving from a listed pt_BR to pt resets instead.
                    AppFlags.setLocale(activity, newLocale);
                }
                else {
                    // Also reached for an empty selection or one equal to the current code.
                    AppFlags.resetLocale(activity);
                }
                // Also save the selected locale
                SharedPreferences.Editor prefs = SettingsHelper.getPrefs(activity).edit();
                // The choice is stored even after a reset. The whole task is then finished and the
                // main activity started again, so the interface is rebuilt under the new setting.
                prefs.putString("locale", newLocale);
                prefs.apply();

                ActivityCompat.finishAffinity(activity);
                AppFlags.startMainActivity(activity);
            }
            return true;
        }
    }
}
