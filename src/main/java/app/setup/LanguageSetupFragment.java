/*
 * Lists the app's available locales as a setup step and applies the user's pick immediately.
 * onViewCreated loads the entries from PreferenceUtils, then preselects the saved locale tag, or
 * AppFlags.localeCode when none is saved, through findLocaleIndex. onItemClick resets or sets the
 * app locale, stores the value under the preference key locale, and relaunches SetupActivity with
 * the STEP extra set to 1.
 */
package app.setup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import locale.PreferenceUtils;

import app.settings.AppFlags;
import app.settings.SettingsHelper;

import java.util.List;

import us.evveno.android.R;
import us.evveno.android.setup.SetupActivity;

public class LanguageSetupFragment extends androidx.fragment.app.Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Filled in onViewCreated, and both findLocaleIndex and onItemClick index into it, so they
     * must run after that point.
     */
    private List locales;

    // Returns the index of the exact locale match, else of the last entry matching its language part.
    private int findLocaleIndex(String str) {
        int languageIndex = -1;
        int exactIndex = -1;
        if (str == null || str.length() == 0) {
            return -1;
        }
        // 95 is the underscore character, so for a code such as pt_BR the language part is pt; a
        // code without an underscore gets no language fallback.
        int indexOf = str.indexOf(95);
        String language = indexOf != -1 ? str.substring(0, indexOf) : null;
        int index = 0;
        while (true) {
            if (index >= this.locales.size()) {
                break;
            }
            PreferenceUtils.LocaleEntry localeEntry = (PreferenceUtils.LocaleEntry) this.locales.get(index);
            // Searching pt_BR over entries [pt, en, pt_BR] sets languageIndex to 0 and then stops
            // at index 2 on the exact match, returning 2; over [pt, en] it returns 0.
            if (str.equals(localeEntry.getValue())) {
                exactIndex = index;
                break;
            }
            if (language != null && language.equals(localeEntry.getValue())) {
                languageIndex = index;
            }
            index++;
        }
        return exactIndex != -1 ? exactIndex : languageIndex;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.setup_language, viewGroup, false);
        this.listView = (ListView) inflate.findViewById(R.id.list);
        ((Button) inflate.findViewById(R.id.nextButton))
                .setOnClickListener(view -> ((SetupActivity) requireActivity()).onNextClick(inflate));
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        this.locales = PreferenceUtils.availableLocales(activity);
        ArrayAdapter<PreferenceUtils.LocaleEntry> arrayAdapter = new ArrayAdapter<>(activity, R.layout.select_dialog_singlechoice_material, this.locales);
        this.listView.setAdapter(arrayAdapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setChoiceMode(1);
        String localeTag = SettingsHelper.getLocaleTag(SettingsHelper.getPrefs(activity));
        // TextUtils.isEmpty treats both null and an empty tag as missing, so either one falls back
        // to AppFlags.localeCode.
        String str = !TextUtils.isEmpty(localeTag) ? localeTag : AppFlags.localeCode;
        int localeIndex = findLocaleIndex(str);
        // -1 means no entry matched, so no row is pre-checked.
        if (localeIndex != -1) {
            this.listView.setItemChecked(localeIndex, true);
            this.listView.setSelection(localeIndex);
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        String value = ((PreferenceUtils.LocaleEntry) this.locales.get(i)).getValue();
        androidx.fragment.app.FragmentActivity activity = requireActivity();
        // The locale is reset rather than set when the chosen value is empty, equals
        // AppFlags.localeCode, or is a prefix of that code while findLocaleIndex finds no entry
        // for the code either exactly or by its language part.
        if (TextUtils.isEmpty(value) || value.equals(AppFlags.localeCode)
                || (AppFlags.localeCode.startsWith(value) && findLocaleIndex(AppFlags.localeCode) == -1)) {
            AppFlags.resetLocale(activity);
        } else {
            AppFlags.setLocale(activity, value);
        }
        SharedPreferences prefs = SettingsHelper.getPrefs(activity);
        SharedPreferences.Editor edit = prefs.edit();
        // The raw value is stored even when the locale was reset, so an empty choice is saved as
        // an empty string.
        edit.putString("locale", value);
        edit.apply();
        Intent intent = new Intent(activity, SetupActivity.class);
        // Copying the current intent's extras keeps whatever the setup was started with, and STEP
        // is put afterwards so it overrides any earlier value.
        Bundle extras = requireActivity().getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("us.evveno.android.setup.extra.STEP", 1);
        // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP, so the activities above an existing
        // SetupActivity in the task are cleared instead of a new copy being stacked on top.
        intent.setFlags(67108864);
        activity.startActivity(intent);
    }
}
