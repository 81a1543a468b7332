package us.evveno.android;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.LicenseState;
import app.settings.SettingsHelper;
import us.evveno.android.util.Licenses;

/**
 * Completes a licence-key activation the server accepted: keeps the granted key and name with
 * the licence preferences and reads the licence state again.
 */
public class Activation {
    public static void complete(Licenses licenses, Context context) {
        SharedPreferences prefs = SettingsHelper.getPrefs(context);
        prefs.edit()
                .putString("lcKey", licenses.key)
                .putString("lcName", licenses.name)
                .putString("lcTime", LicenseState.getToday())
                .apply();
        LicenseState.parseLicense(prefs);
    }
}
