/*
 * Fills a ParamSink with request fields: identity ids, a compact state string, integrity token
 * data, device info, stored cookie values and package signature hashes. It also builds the
 * User-Agent header and prefixed API URLs from AppFlags, so AppFlags.loadEnvironment must run
 * first. The caller picks the body builder and the order of the add calls; each method only writes
 * fields.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import androidx.lifecycle.LiveData;
import integrity.IntegrityResult;
import okhttp3.Request;

import us.evveno.android.CommonApplication;
import us.evveno.android.ads.AdUtils;

public abstract class RequestParams {
    /**
     * Created on the first getVerifier call and reused afterwards.
     */
    private static q9.y_2 verifier;

    /**
     * id and hash are sent only when LicenseState has them. The package name pn is sent only
     * together with iid.
     */
    public static void addIdentity(ParamSink q, Context context) {
        String androidId = LicenseState.getDeviceId();
        if (androidId != null) {
            q.put("id", androidId);
        }
        String instanceId = LicenseState.getInstanceId2();
        if (instanceId != null) {
            q.put("iid", instanceId);
            q.put("pn", context.getPackageName());
        }
        String hashId = LicenseState.getDeviceHash();
        if (hashId != null) {
            q.put("hash", hashId);
        }
    }

    /**
     * Sends information about the state of the app.
     *
     * @param q The sink that receives the state information.
     */
    public static void addState(ParamSink q, SharedPreferences preferences) {
        // Starts with the no-ads state, a slash, then one digit each for licensed and trial. For
        // example, a licensed app with no active trial ends this part in "/10".
        String state = SettingsHelper.getNoAdsState(preferences) + "/" +
                (LicenseState.isLicensed() ? "1" : "0") + (LicenseState.isTrialActive() ? "1" : "0");
        // When not blocked, appends digits for signatureInvalid, recovered, installerInvalid and
        // premiumFlag, then scaleLimit(1) and sessionCount. Slash-separated groups follow: the
        // flags' minimum-version texts, their enabled bits, their evaluate bits, and the remote
        // config fetch time and status.
        if (LicenseState.isNotBlocked()) {
            state += (AppFlags.signatureInvalid ? "1" : "0") + (AppFlags.recovered ? "1" : "0") + (AppFlags.installerInvalid ? "1" : "0") +
                    (AppFlags.premiumFlag ? "1" : "0") +
                    LicenseState.scaleLimit(1) + AppFlags.sessionCount + "/" +
                    AppFlags.signatureFlag + "/" + AppFlags.installerFlag + "/" +
                    (AppFlags.signatureFlag.isEnabled() ? "1" : "0") + (AppFlags.installerFlag.isEnabled() ? "1" : "0") + (AppFlags.localeFlag.isEnabled() ? "1" : "0") + "/" +
                    (AppFlags.signatureFlag.evaluate() ? "1" : "0") + (AppFlags.installerFlag.evaluate() ? "1" : "0") + (AppFlags.localeFlag.evaluate() ? "1" : "0") + "/" +
                    CommonApplication.getConfigInfo().getFetchTimeMillis() + "/" + CommonApplication.getConfigInfo().getFetchStatus();
        }
        q.put("state", state);
    }

    public static void addIntegrity(ParamSink q) {
        // Sent as "true" or "false".
        q.put("t", Boolean.toString(KeyUtil.verifyPackage()));
        // The itt, ite and itm fields are added only when the provider returns a LiveData that
        // holds a current value.
        LiveData<IntegrityResult> itt = CommonApplication.getIntegrityProvider().getIntegrityToken();
        if (itt != null) {
            IntegrityResult ir = itt.getValue();
            if (ir != null) {
                q.put("itt", ir.getToken());
                q.put("ite", ir.getEnvelope());
                q.put("itm", String.valueOf(ir.getMode()));
            }
        }
    }

    public static void addDeviceInfo(ParamSink query, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Includes DisplayMetrics.toString and the ad adapters' summary.
        String deviceInfo =
                Build.MANUFACTURER + "; " +
                        Build.BRAND + "; " +
                        Build.PRODUCT + "; " +
                        Build.MODEL + "; " + dm + "; " + AdUtils.adapters.getSummary();
        query.put("info", deviceInfo);
    }

    /**
     * Each of the five stored lc* strings is copied only when present.
     */
    public static void addLoadCookies(ParamSink q, SharedPreferences preferences) {
        String lcKey = preferences.getString("lcKey", null);
        if (lcKey != null) {
            q.put("lcKey", lcKey);
        }
        String lcCode = preferences.getString("lcCode", null);
        if (lcCode != null) {
            q.put("lcCode", lcCode);
        }
        String lcReason = preferences.getString("lcReason", null);
        if (lcReason != null) {
            q.put("lcReason", lcReason);
        }
        String lcTime = preferences.getString("lcTime", null);
        if (lcTime != null) {
            q.put("lcTime", lcTime);
        }
        String lcCheck = preferences.getString("lcCheck", null);
        if (lcCheck != null) {
            q.put("lcCheck", lcCheck);
        }
    }

    /**
     * ps is always set. It is "NC" without a context, "[]" for an empty array, or the array text
     * plus "+" when a known hash matched and "-" otherwise, for example "[NS]-". A thrown
     * exception's text replaces it.
     */
    public static void addPackageSignatures(ParamSink q, Context context) {
        if (context != null) {
            try {
                String[] sourceSignatures = KeyUtil.getPackageSignatures(context, context.getPackageName());
                if (sourceSignatures.length == 0) {
                    q.put("ps", "[]");
                } else {
                    boolean value = KeyUtil.containsSignature(sourceSignatures);
                    q.put("ps", Arrays.toString(sourceSignatures) + (value ? "+" : "-"));
                }
            } catch (Exception e) {
                q.put("ps", e.toString());
            }
        } else {
            q.put("ps", "NC");
        }
    }

    /**
     * Synchronized, so concurrent callers share one instance. If the constructor throws, the field
     * stays null and the next call retries.
     */
    public static synchronized q9.y_2 getVerifier() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (verifier == null) {
            verifier = new q9.y_2();
        }
        return verifier;
    }

    public static Request.Builder newHeaders() {
        Request.Builder headers = new Request.Builder();
        headers.header("User-Agent", buildUserAgent());
        return headers;
    }

    public static String prefixUrl(String urlPostfix) {
        // Plain concatenation; no separator is inserted.
        return AppFlags.apiUrlPrefix + urlPostfix;
    }

    /**
     * For example, appName App, versionCode 120, release 13 and an empty suffix give "App/120
     * (Android 13; gzip; MODEL)", where MODEL is Build.MODEL. A non-empty suffix goes before
     * "gzip; ".
     */
    public static String buildUserAgent() {
        StringBuilder b = new StringBuilder();
        b.append(AppFlags.appName);
        b.append("/");
        b.append(AppFlags.versionCode);
        b.append(" (Android ");
        b.append(Build.VERSION.RELEASE);
        b.append("; ");
        if (AppFlags.userAgentSuffix != null && AppFlags.userAgentSuffix.length() > 0) {
            b.append(AppFlags.userAgentSuffix);
            b.append("; ");
        }
        b.append("gzip; ");
        b.append(Build.MODEL);
        b.append(")");

        return b.toString();
    }

    /**
     * Unknown-host and socket exceptions count as network errors. Otherwise, with a context, the
     * result is whether an active network is connected; with no context, or if the lookup throws,
     * it returns true.
     */
    public static boolean isNetworkError(Context ctx, Exception e) {
        try {
            if (e instanceof UnknownHostException || e instanceof SocketException) {
                return true;
            }
            if (ctx != null) {
                ConnectivityManager cm = (ConnectivityManager)
                        ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            }
        } catch (Exception ecp) {
            ecp.printStackTrace();
        }
        return true;
    }
}
