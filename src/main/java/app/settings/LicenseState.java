package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.lifecycle.LiveData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import us.evveno.android.CommonApplication;

/**
 * The licence of this install, parsed from the stored preferences by parseLicense. It comes only
 * from the no-ads state: "offline" (set by PurchaseStore for a verified purchase, checked again by
 * the billing restore at every start) is a lasting licence; "reward" + date (signed through
 * SettingsHelper.putNoAdsState, checked by getNoAdsState) a licence until that date. Any other
 * state, a missing state and the lc* keys (issued and checked by the app's server, only passed
 * back to it) leave the install unlicensed.
 */
public abstract class LicenseState {
    /** The expression limit of an unlicensed install. */
    private static final int FREE_LIMIT = 10;

    private static boolean licensed;
    private static boolean renewable;
    private static boolean expired;
    private static boolean statusAvailable;
    private static boolean blocked;
    private static boolean proUpgrade;
    private static boolean trialPackage;
    private static Date expiryDate;
    private static String deviceId;
    private static String deviceHash;

    public static void parseLicense(SharedPreferences prefs) {
        String state = SettingsHelper.getNoAdsState(prefs);
        boolean valid = false;
        boolean timed = false;
        Date expiry = null;
        if (state.startsWith("offline")) {
            valid = true;
        } else if (state.startsWith("reward")) {
            timed = true;
            expiry = parseDateTime(state.substring("reward".length()));
            valid = expiry != null;
        }
        expiryDate = expiry;
        expired = expiry != null && new Date().after(expiry);
        licensed = valid && !expired;
        renewable = timed;
        statusAvailable = !"visible".equals(state);
        blocked = "blocked".equals(prefs.getString("lcReason", null));
        proUpgrade = "pro".equals(prefs.getString("lc", null));
        deviceId = prefs.getString("deviceId", null);
        deviceHash = prefs.getString("deviceHash", null);
    }

    /**
     * Stores the device ids the first time (the Android id and its hash with the package name),
     * then reads the licence.
     */
    public static void loadOrMigrate(SharedPreferences prefs, Context context) {
        trialPackage = context.getPackageName().endsWith("trial");
        if (prefs.getString("deviceId", null) == null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String hash = id == null ? null : KeyUtil.sha256Hex(id, context.getPackageName());
            SettingsHelper.saveDeviceIds(prefs, id, hash);
        }
        parseLicense(prefs);
    }

    private static Date parseDateTime(String text) {
        try {
            return newDateTimeFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat newDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        format.setLenient(false);
        return format;
    }

    public static String formatDateTime(Calendar calendar) {
        SimpleDateFormat format = newDateTimeFormat();
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Today as "yyyyMMdd", the key of once-a-day offers and caps.
     */
    public static String getToday() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    public static boolean isLicensed() {
        return licensed;
    }

    /** A licence that runs out (a reward) and can be extended. */
    public static boolean isRenewable() {
        return renewable;
    }

    /** A lasting licence: no ads at all, so "No ads" is not offered. */
    public static boolean isUnlimited() {
        return licensed && expiryDate == null;
    }

    public static boolean isExpired() {
        return expired;
    }

    public static Date getExpiryDate() {
        return expiryDate;
    }

    /** A no-ads state other than "visible" is stored, so the upgrade screen has a status to show. */
    public static boolean isStatusAvailable() {
        return statusAvailable;
    }

    /** The app's server marked the stored licence "blocked" (lcReason). */
    public static boolean isNotBlocked() {
        return !blocked;
    }

    /** The stored licence type (lc) sends upgrades to the pro app. */
    public static boolean isProUpgrade() {
        return proUpgrade;
    }

    public static boolean isTrialActive() {
        return trialPackage && licensed;
    }

    /** A lasting licence: one that must have orders behind it. */
    public static boolean isPromoEnabled() {
        return licensed && !renewable;
    }

    /** Licensed features are in use, so the package signature is checked. */
    public static boolean isPremiumFeature() {
        return licensed;
    }

    public static int getLimit() {
        return licensed ? Integer.MAX_VALUE : FREE_LIMIT;
    }

    /**
     * Twice the value while no tamper flag holds, the value itself otherwise.
     */
    public static int scaleLimit(int value) {
        if (AppFlags.signatureFlag.evaluate() || AppFlags.installerFlag.evaluate()) {
            return value;
        }
        return 2 * value;
    }

    /**
     * The analytics installation id: "pending" until it arrives, null without one.
     */
    public static String getInstanceId2() {
        LiveData id = CommonApplication.getTracker().getInstanceId();
        Object value = id.getValue();
        return value == null ? null : value.toString();
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceHash() {
        return deviceHash;
    }
}
