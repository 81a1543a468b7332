/*
 * Static helpers that read and write the app's SharedPreferences, all stored under one file name
 * that setPrefsName must set before any other call. toCalcConfig turns a PreferencesWrapper into
 * FormatSettings, with getRoundingDigits supplying the significant digit count. Per-workspace
 * files, named by appending the workspace number, are used only when the app is licensed, the
 * installer flag is clear and the base file enables "workspaceSettings". The no-ads state is
 * written with putNoAdsState, which stores a SHA-512 hash beside some states, and getNoAdsState
 * checks that hash on read. Save methods group their edits in one editor and apply them together.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import app.engine.FormatSettings;
import app.engine.FormatSettings.AngleUnit;
import app.engine.FormatSettings.ComplexFormat;
import app.engine.FormatSettings.NumberNotation;
import app.engine.FormatSettings.OutputFormat;
import app.engine.FormatSettings.RoundingMode2;
import app.engine.FormatSettings.Sign;
import app.engine.FormatSettings.Toggle;
import app.text.Constants;

public abstract class SettingsHelper {

    /**
     * Shared by every method here; toCalcConfig dereferences it directly, so it must be set first.
     */
    private static String prefsName;

    /**
     * Each enum-valued preference is upper-cased with Locale.US and passed to valueOf, so "auto"
     * becomes AUTO. An unknown name throws IllegalArgumentException, which is swallowed, leaving
     * FormatSettings' own default in place.
     */
    public static FormatSettings toCalcConfig(PreferencesWrapper prefs) {
        FormatSettings config = new FormatSettings(OutputFormat.MATHML);
        config.setGrouped(prefs.getBaseBoolean("noAlgebra", false));
        config.setSimplify(prefs.getBoolean("showAnswer", true));
        // This default and the one for matchParentheses are true only when the preference file is
        // named "frac".
        config.setExpand(prefs.getBoolean("showSteps", prefsName.equals("frac")));
        config.setRounded(true);
        config.setHidden(prefs.getBoolean("matchParentheses", prefsName.equals("frac")));
        String numberFormat = prefs.getString("numberFormat", "auto");
        try {
            config.setNumberNotation(NumberNotation.valueOf(numberFormat.toUpperCase(Locale.US)));
        } catch (IllegalArgumentException ignored) {
        }
        String complexNumbers = prefs.getString("complexNumbers", "auto");
        try {
            config.setComplexFormat(ComplexFormat.valueOf(complexNumbers.toUpperCase(Locale.US)));
        } catch (IllegalArgumentException ignored) {
        }
        // Any value other than "radians" or "degrees" leaves the angle unit unchanged.
        String trigMode = prefs.getString("trigMode", "radians");
        if ("radians".equals(trigMode)) {
            config.setAngleUnit(AngleUnit.RADIANS);
        } else if ("degrees".equals(trigMode)) {
            config.setAngleUnit(AngleUnit.DEGREES);
        }
        if (prefs.getBoolean("percentMode", true)) {
            config.setToggle(Toggle.ON);
        } else {
            config.setToggle(Toggle.OFF);
        }
        if (prefs.getBoolean("powerMode", true)) {
            config.setSign(Sign.POS);
        } else {
            config.setSign(Sign.NEG);
        }
        if (prefs.getBoolean("roundingEnabled", false)) {
            String roundingMode = prefs.getString("roundingMode", "halfUp");
            try {
                config.setRoundingMode(RoundingMode2.valueOf(roundingMode.toUpperCase(Locale.US)));
            } catch (IllegalArgumentException ignored) {
            }
            // PreferencesWrapper is passed where SharedPreferences is expected, so it is a
            // SharedPreferences.
            config.setSignificantDigits(getRoundingDigits(prefs));
            String precisionStr = prefs.getString("roundingPrecision", "16");
            try {
                // Capped at 16, so "20" gives 16. A non-numeric string leaves decimal places
                // unset.
                int precision = Math.min(Integer.parseInt(precisionStr), 16);
                config.setDecimalPlaces(precision);
            } catch (NumberFormatException ignored) {
            }
        } else {
            config.setRoundingMode(RoundingMode2.OFF);
        }
        String s = prefs.getString("groupingSeparator", null);
        // A null or empty separator is skipped and the config keeps its own value.
        if (s != null && s.length() > 0) {
            config.setVariable(s);
        }
        config.setExpression(String.valueOf(Constants.decimalSeparator));
        // Precision is 10 unless licensed with the installer flag clear. Then "historySize"
        // (default "20") replaces it, and a parse failure keeps 10.
        config.setPrecision(10);
        if (LicenseState.isLicensed() && !AppFlags.installerInvalid) {
            try {
                config.setPrecision(Integer.parseInt(prefs.getString("historySize", "20")));
            } catch (NumberFormatException ignored) {
            }
        }
        return config;
    }

    /**
     * Returns "roundingDecimal" when it is present, even when it is 0. Otherwise it falls back to
     * "roundingDigits", where 0 or a parse failure becomes 17: "0" gives 17 and "5" gives 5. An
     * unparsable "roundingDecimal" also gives 17.
     */
    public static int getRoundingDigits(SharedPreferences prefs) {
        String decimalStr = prefs.getString("roundingDecimal", null);
        int input;
        if (decimalStr == null) {
            String digitsStr = prefs.getString("roundingDigits", "0");
            try {
                input = Integer.parseInt(digitsStr);
                if (input == 0) {
                    input = 17;
                }
            } catch (NumberFormatException e) {
                input = 17;
            }
        } else {
            try {
                input = Integer.parseInt(decimalStr);
            } catch (NumberFormatException e) {
                input = 17;
            }
        }
        return input;
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("deviceId", null);
    }

    /**
     * Expands some bare language codes to language_COUNTRY tags, so "kk" becomes "kk_KZ", and maps
     * "no" to "nb". Any other value, including the empty default, is returned unchanged.
     */
    public static String getLocaleTag(SharedPreferences prefs) {
        String locale = prefs.getString("locale", "");
        if ("az".equals(locale)) {
            locale = "az_AZ";
        } else if ("be".equals(locale)) {
            locale = "be_BY";
        } else if ("bn".equals(locale)) {
            locale = "bn_BD";
        } else if ("et".equals(locale)) {
            locale = "et_EE";
        } else if ("hy".equals(locale)) {
            locale = "hy_AM";
        } else if ("ka".equals(locale)) {
            locale = "ka_GE";
        } else if ("kk".equals(locale)) {
            locale = "kk_KZ";
        } else if ("km".equals(locale)) {
            locale = "km_KH";
        } else if ("kn".equals(locale)) {
            locale = "kn_IN";
        } else if ("lo".equals(locale)) {
            locale = "lo_LA";
        } else if ("mk".equals(locale)) {
            locale = "mk_MK";
        } else if ("ml".equals(locale)) {
            locale = "ml_IN";
        } else if ("mn".equals(locale)) {
            locale = "mn_MN";
        } else if ("ms".equals(locale)) {
            locale = "ms_MY";
        } else if ("no".equals(locale)) {
            locale = "nb";
        } else if ("si".equals(locale)) {
            locale = "si_LK";
        } else if ("ta".equals(locale)) {
            locale = "ta_IN";
        } else if ("te".equals(locale)) {
            locale = "te_IN";
        } else if ("tg".equals(locale)) {
            locale = "tg_TJ";
        } else if ("ur".equals(locale)) {
            locale = "ur_PK";
        } else if ("uz".equals(locale)) {
            locale = "uz_UZ";
        }
        return locale;
    }

    public static String getNoAdsState(SharedPreferences prefs) {
        String state = prefs.getString("noAdsState", "visible");
        // Only a stored state whose third character is 'w' is checked against its hash. The check
        // is skipped while the instance id is "pending".
        boolean secured = state.charAt(2) == 'w';
        String instanceId = LicenseState.getInstanceId2();
        if (secured && !"pending".equals(instanceId)) {
            String sha = KeyUtil.sha512Hex(instanceId, state);
            String securedState = prefs.getString("noAdsStateSec", "");
            // The hash of instance id plus state must equal the stored "noAdsStateSec"; a mismatch
            // or missing hash falls back to "visible".
            if (!sha.equals(securedState)) {
                // no match, set default state
                state = "visible";
            }
        }
        return state;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Workspace 1 and lower always use the base file. For workspace 3 with prefsName "frac", the
     * file "frac3" is used when the license, installer and "workspaceSettings" conditions all
     * hold.
     */
    public static SharedPreferences getWorkspacePrefs(Context context, int workspace) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (LicenseState.isLicensed() && workspace > 1 && !AppFlags.installerInvalid
                && prefs.getBoolean("workspaceSettings", false)) {
            return context.getSharedPreferences(prefsName + workspace, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Same condition as getWorkspacePrefs, but it returns a wrapper around the base file, plus the
     * workspace file when the condition holds.
     */
    public static PreferencesWrapper getWorkspaceSettings(Context context, int workspace) {
        SharedPreferences base = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (LicenseState.isLicensed() && workspace > 1 && !AppFlags.installerInvalid
                && base.getBoolean("workspaceSettings", false)) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName + workspace, Context.MODE_PRIVATE);
            return new PreferencesWrapper(base, prefs);
        }
        return new PreferencesWrapper(base);
    }

    public static void setPrefsName(String prefsName) {
        SettingsHelper.prefsName = prefsName;
    }

    /**
     * Only edits the editor; the caller must apply it. States whose third character is 't' or 'w'
     * get a hash of instance id plus state; others drop any old hash so no stale value remains.
     */
    public static void putNoAdsState(SharedPreferences.Editor sp, String state) {
        char c = state.charAt(2);
        if (c == 't' || c == 'w') {
            // sign the state
            String sha = KeyUtil.sha512Hex(LicenseState.getInstanceId2(), state);
            sp.putString("noAdsStateSec", sha);
        } else {
            sp.remove("noAdsStateSec");
        }
        sp.putString("noAdsState", state);
    }

    public static void saveAcceptedTerms(SharedPreferences prefs, String version) {
        SharedPreferences.Editor sp = prefs.edit();
        sp.putString("acceptedTerms", version);
        sp.apply();
    }

    /**
     * A null id or hash removes its key instead of storing null.
     */
    public static void saveDeviceIds(SharedPreferences sp, String deviceId, String deviceHash) {
        SharedPreferences.Editor editor = sp.edit();
        if (deviceId != null) {
            editor.putString("deviceId", deviceId);
        } else {
            editor.remove("deviceId");
        }
        if (deviceHash != null) {
            editor.putString("deviceHash", deviceHash);
        } else {
            editor.remove("deviceHash");
        }
        editor.apply();
    }

    public static void saveNoAdsState(SharedPreferences sp, String state) {
        SharedPreferences.Editor editor = sp.edit();
        putNoAdsState(editor, state);
        editor.apply();
    }

    /**
     * State, purchase time and order id go through one editor, so a single apply writes them
     * together.
     */
    public static void saveNoAdsPurchase(SharedPreferences sp, String state, long purchaseTime, String orderId) {
        SharedPreferences.Editor editor = sp.edit();
        putNoAdsState(editor, state);
        editor.putLong("noAdsLastPurchaseTime", purchaseTime);
        editor.putString("noAdsLastOrderId", orderId);
        editor.apply();
    }
}
