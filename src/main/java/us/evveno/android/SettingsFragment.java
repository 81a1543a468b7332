/*
 * Shows one screen of app settings chosen by the "action" argument, backed by the "calc"
 * preference file or a per-workspace copy of it. onCreatePreferences reads the arguments, picks
 * the shared-preferences file and inflates the XML, so it must run before onResume. onResume then
 * titles the screen, adds a workspace suffix and drops top-level entries not listed in
 * "categories". On the theme screen an options menu offers a reset that writes default styles and
 * colors back into the calculation, 2D graph and table entries, while upgrade menu items route to
 * the upgrade flow. Color and number-picker entries get their own dialog fragments.
 */
package us.evveno.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.settings.LicenseState;

import java.util.Arrays;
import java.util.List;

import us.evveno.android.preference.ColorPreference;
import us.evveno.android.preference.NumberPickerPreference;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Screen key from the "action" argument; it selects the preference XML and the screen setup,
     * and decides whether the theme menu appears. It stays null when no arguments were passed.
     */
    private String action;
    /**
     * Keys of the top-level preferences kept on the screen; null keeps them all.
     */
    private List categories;
    /**
     * Active workspace number, set only for licensed users on calc, graph or calcRounding screens
     * with workspaceSettings on; otherwise it stays 0, so no title suffix is added.
     */
    private int workspace;

    /**
     * Puts the theme entries on the current screen back to defaults: style lists become "default",
     * colors come from the MathStyle, GraphStyle and TableStyle theme attributes, and grid
     * switches turn on. Each lookup is null-checked so entries absent from this screen are
     * skipped. It always returns true so the menu item counts as handled.
     */
    private boolean resetTheme() {

        PreferenceManager pm = getPreferenceManager();
        PreferenceGroup prefs = pm.getPreferenceScreen();
        Resources.Theme theme = this.requireActivity().getTheme();

        // calculation theme
        Preference p;
        p = prefs.findPreference("themeCalcStyle");
        if (p != null) {
            ((ListPreference) p).setValue("default");
        }
        // Each color read falls back to 0 when the attribute is missing, and the TypedArray is
        // recycled before the variable is reused for the next style.
        TypedArray a =
                theme.obtainStyledAttributes(R.style.MathStyle, R.styleable.MathStyle);
        p = prefs.findPreference("themeCalcTextColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.MathStyle_mathTextColor, 0));
        }
        p = prefs.findPreference("themeCalcBackgroundColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.MathStyle_mathBackgroundColor, 0));
        }
        p = prefs.findPreference("themeCalcGridOn");
        if (p != null) {
            ((SwitchPreference) p).setChecked(true);
        }
        p = prefs.findPreference("themeCalcGridColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.MathStyle_mathGridColor, 0));
        }
        a.recycle();

        // 2D graph theme
        p = prefs.findPreference("themeGraph2DStyle");
        if (p != null) {
            ((ListPreference) p).setValue("default");
        }
        // Colors from this style are read by position in the styleable array rather than by named
        // constant.
        a = theme.obtainStyledAttributes(R.style.GraphStyle, R.styleable.GraphStyle);
        p = prefs.findPreference("themeGraph2DBackgroundColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(2, 0));
        }
        p = prefs.findPreference("themeGraph2DAxisColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(1, 0));
        }
        p = prefs.findPreference("themeGraph2DGridOn");
        if (p != null) {
            ((SwitchPreference) p).setChecked(true);
        }
        // The axis color entry is then disabled and set not to persist, so later edits to it are
        // not saved.
        p = prefs.findPreference("themeGraph2DAxisColor");
        if (p != null) {
            p.setEnabled(false);
            p.setPersistent(false);
        }
        a.recycle();

        // The per-series graph colors have no entries touched here, so their saved values are
        // deleted directly from the shared preferences for suffixes 0 to 9. Removing a key that
        // does not exist has no effect.
        SharedPreferences.Editor edit = pm.getSharedPreferences().edit();
        for (int i = 0; i < 10; i++) {
            edit.remove("themeGraph2DGraphColor" + i);
        }
        edit.apply();

        // table theme
        p = prefs.findPreference("themeTableStyle");
        if (p != null) {
            ((ListPreference) p).setValue("default");
        }
        a = theme.obtainStyledAttributes(R.style.TableStyle, R.styleable.TableStyle);
        p = prefs.findPreference("themeTableTextColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.TableStyle_graphTextColor, 0));
        }
        p = prefs.findPreference("themeTableBackgroundColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.TableStyle_graphBackgroundColor, 0));
        }
        p = prefs.findPreference("themeTableGridColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.TableStyle_tableGridColor, 0));
        }
        p = prefs.findPreference("themeTableRuleColor");
        if (p != null) {
            ((ColorPreference) p).setColor(a.getColor(R.styleable.TableStyle_tableRuleColor, 0));
        }
        a.recycle();

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The reset item is offered only on the theme screen.
        if ("theme".equals(action)) {
            menuInflater.inflate(R.menu.options_settings, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Upgrade items open the upgrade flow unless the user already holds a licensed pro
        // upgrade; in that case the event falls through to the superclass.
        if ((id == R.id.menuNoAds || id == R.id.menuPro) &&
                !((LicenseState.isProUpgrade() && LicenseState.isLicensed()))) {
            UpgradeActivity.launchUpgrade(this.requireActivity());
            return true;
        } else if (id == R.id.menuReset) {
            return resetTheme();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = this.requireActivity();
        // sets the screen title, so it runs before the workspace suffix is added
        SettingsActivity.setupPreferenceScreen(action, getPreferenceManager(), activity);
        // The suffix is added once: a title that already holds '#', such as "Settings #2" on a
        // later resume, is left unchanged.
        if (workspace > 0) {
            String title = activity.getTitle().toString();
            if (title.indexOf('#') == -1) {
                activity.setTitle(title + " #" + workspace);
            }
        }

        // remove unneeded categories
        if (categories != null) {
            PreferenceGroup p = getPreferenceScreen();
            int n = p.getPreferenceCount();
            // Removing an item shifts later ones down, so both the count and the index step back.
            // With keys [a,b,c] and categories [c]: a is removed at i=0 (n=2), b is removed at i=0
            // (n=1), and c is kept at i=0, which ends the loop.
            for (int i = 0; i < n; i++) {
                Preference q = p.getPreference(i);
                String r = q.getKey();
                if (!categories.contains(r)) {
                    p.removePreference(q);
                    n--;
                    i--;
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        Bundle bd = this.getArguments();
        if (bd != null) {
            action = bd.getString("action");
            if (bd.containsKey("categories")) {
                categories = Arrays.asList(bd.getStringArray("categories"));
            }
        }

        PreferenceManager pm = getPreferenceManager();
        // The name is set before any getSharedPreferences call so the entries bind to the "calc"
        // file.
        pm.setSharedPreferencesName("calc");

        // if multiple workspace is enabled
        if (LicenseState.isLicensed() && ("calc".equals(action) ||
                "graph".equals(action) || "calcRounding".equals(action))) {
            SharedPreferences sp = pm.getSharedPreferences();
            if (sp.getBoolean("workspaceSettings", false)) {
                workspace = sp.getInt("workspace", 1);
                if (workspace > 1) {
                    pm.setSharedPreferencesName("calc" + workspace);
                }
            }
        }
        // Inflated only after the file name is fixed, so entries load from and save to the chosen
        // workspace file.
        setPreferencesFromResource(SettingsActivity.getPreferenceXml(action), rootKey);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The two custom preference types get their own dialog fragments; any other type goes to
        // the superclass.
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof ColorPreference) {
            dialogFragment = ColorPreference.ColorPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerPreference.NumberPickerPreferenceDialogFragment.newInstance(preference.getKey());
        }
        if (dialogFragment != null) {
            // The target fragment lets the dialog reach its preference by key through this
            // fragment, and the tag is the one the library uses for its own preference dialogs.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(this.getParentFragmentManager(),
                    "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
