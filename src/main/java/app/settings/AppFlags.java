/*
 * Holds process-wide static configuration and status flags. loadEnvironment fills in the app name,
 * server strings, version code and install time from resources and the package manager, and
 * records debugger and emulator markers plus a one-time random seed. The locale helpers keep a
 * default locale captured on first load and an optional override: setLocale stores the override,
 * applyLocale pushes a locale into the resources configuration, applySessionLocale reapplies the
 * override and resetLocale drops it. FeatureFlag instances pair an enabled bit taken from
 * minimum-version text with an evaluate rule over the shared signature, installer and recovered
 * flags. Until loadEnvironment runs, readers see only Java default values.
 */
package app.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.core.os.ConfigurationCompat;
import app.math.render.MathDictionary;
import us.evveno.android.R;

public abstract class AppFlags {
    /**
     * Zero means not yet seeded. loadEnvironment replaces it with a value from 1 to 999, and since
     * that range excludes zero the seed is chosen only once per class load.
     */
    static int randomSeed = 0;
    public static int sessionCount = 0;
    public static boolean debuggerAttached;
    public static boolean emulatorBuild;
    public static boolean sdkBuild;

    /**
     * Captured the first time loadEnvironment runs; resetLocale restores it.
     */
    public static Locale defaultLocale;
    /**
     * Non-null only while a chosen locale is in force; applySessionLocale reapplies it and
     * resetLocale clears it.
     */
    public static Locale overrideLocale;

    public static MathDictionary xmlConfig;
    public static String localeCode;
    public static String appName;
    public static String supportEmail;
    public static String apiUrlPrefix;
    public static String serverUrl;
    public static int[] retryDelays;

    public static String userAgentSuffix;

    public static int versionCode;
    public static long firstInstallTime;
    public static boolean useTestServer;
    public static boolean isDebugBuild;

    public static boolean pendingFlag;
    public static boolean cachedFlag;
    public static boolean premiumFlag;

    public static boolean signatureInvalid;
    public static boolean recovered;
    public static boolean installerInvalid;

    /**
     * Parses the app_config XML resource lazily. Later calls reuse the first instance, even when
     * they pass different Resources.
     */
    public static void loadXmlConfig(Resources r) {
        if (xmlConfig == null) {
            xmlConfig = new MathDictionary(r, r.getXml(R.xml.app_config));
        }
    }

    public static void loadEnvironment(Context context) {
        Resources r = context.getResources();
        appName = r.getString(R.string.appCodeName);
        // This resource value is only a fallback; the package manager lookup below overwrites it
        // when it succeeds.
        versionCode = r.getInteger(R.integer.versionCode);
        userAgentSuffix = r.getString(R.string.userAgentSuffix);
        supportEmail = r.getString(R.string.supportEmail);
        serverUrl = r.getString(R.string.serverUrl);
        apiUrlPrefix = r.getString(R.string.apiUrlPrefix);
        // The preference store name is derived from the server URL read just above.
        SettingsHelper.setPrefsName(serverUrl);
        // Only the first call captures the default. applyLocale changes the process default, so a
        // later call must not overwrite the original with an override.
        if (defaultLocale == null) {
            defaultLocale = Locale.getDefault();
            // For example, English in the US gives "en_US", and a locale with no country gives
            // "en_".
            localeCode = defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
        }

        // A failed lookup is logged and leaves versionCode at the resource value and
        // firstInstallTime unchanged.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0);
            versionCode = packageInfo.versionCode;
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.error("Environment", "Package not found. could not get version code.");
        } catch (Exception e) {
            DebugLog.error("Environment", "Unknown error. could not get version code.", e);
        }

        debuggerAttached = Debug.isDebuggerConnected();
        emulatorBuild = Build.FINGERPRINT.contains("generic");
        sdkBuild = Build.PRODUCT.contains("sdk");

        if (randomSeed == 0) {
            randomSeed = (int) (1 + Math.random() * 999);
        }
    }

    public static void resetLocale(Context context) {
        overrideLocale = null;
        // The override is cleared first, so applySessionLocale stops reapplying it.
        applyLocale(context, defaultLocale);
    }

    /**
     * Loads the launch activity class by the name in a string resource. FLAG_ACTIVITY_CLEAR_TOP
     * finishes any activities above an existing instance of it.
     */
    public static void startMainActivity(Context ctx) {
        String className = ctx.getResources().getString(R.string.mainActivityClass);
        final Class<?> activity;
        try {
            ClassLoader cl = ctx.getClassLoader();
            activity = cl.loadClass(className);
            Intent intent = new Intent(ctx, activity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        } catch (ClassNotFoundException e) {
            // A missing class is reported as ActivityNotFoundException, the same type
            // startActivity throws for an unresolvable intent.
            throw new ActivityNotFoundException(className);
        }
    }

    public static void applySessionLocale(Context context) {
        if (overrideLocale != null) {
            applyLocale(context, overrideLocale);
        }
    }

    /**
     * Splits on underscores. For example, "de_AT" gives language de and country AT, while "fr"
     * gives fr with an empty country.
     */
    public static void setLocale(Context context, String localeName) {
        String[] localeParts = localeName.split("_");
        String language = localeParts[0];
        String country = localeParts.length > 1 ? localeParts[1] : "";
        Resources resources = context.getResources();
        Locale loc = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
        // The override applies only when the first configured locale differs: either the language
        // differs, or a country was given and it differs. For example, "fr" against a current
        // fr_CA changes nothing.
        if (loc == null || !loc.getLanguage().equals(language) ||
                (!TextUtils.isEmpty(country) && !loc.getCountry().equals(country))) {
            overrideLocale = new Locale(language, country);
            applyLocale(context, overrideLocale);
        }
    }

    public static void applyLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        // Copies the current configuration so that only the locale changes. LocaleList.setDefault
        // also moves the process default locale.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        LocaleList.setDefault(config.getLocales());
        resources.updateConfiguration(config, null);
    }

    /**
     * Base for integrity checks. Each one carries an enabled bit set through setMinVersion and an
     * evaluate rule defined by the subclass; check is an empty hook unless overridden.
     */
    public abstract static class FeatureFlag {
        boolean enabled;
        String minVersionText;

        public void check(Context context) {
        }

        public abstract boolean evaluate();

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Null or empty text leaves enabled unchanged. Numeric text enables the flag when
         * versionCode is at most that number: with versionCode 120, "150" enables it and "100"
         * disables it. Non-numeric text always enables it.
         */
        public void setMinVersion(String minVersionText) {
            this.minVersionText = minVersionText;
            if (!TextUtils.isEmpty(minVersionText)) {
                try {
                    int version = Integer.parseInt(minVersionText);
                    this.enabled = versionCode <= version;
                } catch (NumberFormatException e) {
                    this.enabled = true;
                }
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the raw minimum-version text, which addState embeds in its state string.
            return minVersionText;
        }
    }

    /**
     * When none of the package's signature hashes is in the known set, this marks signatureInvalid
     * and clears recovered. A match leaves both flags as they were.
     */
    public static final FeatureFlag signatureFlag = new FeatureFlag() {
        @Override
        public void check(Context context) {
            String[] signatures = KeyUtil.getPackageSignatures(context, context.getPackageName());
            if (!KeyUtil.containsSignature(signatures)) {
                AppFlags.signatureInvalid = true;
                AppFlags.recovered = false;
            }
        }

        @Override
        public boolean evaluate() {
            // Non-short-circuit & on booleans: true only when signatureInvalid is set and
            // recovered is not.
            return signatureInvalid & !recovered;
        }
    };

    public static final FeatureFlag installerFlag = new FeatureFlag() {
        @Override
        public boolean evaluate() {
            // Same rule as signatureFlag, applied to installerInvalid.
            return installerInvalid & !recovered;
        }
    };

    public static final FeatureFlag localeFlag = new FeatureFlag() {
        @Override
        public boolean evaluate() {
            return enabled != isEnabled();
        }
    };
}
