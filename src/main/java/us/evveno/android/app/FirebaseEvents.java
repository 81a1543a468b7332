/*
 * Sends analytics events and Crashlytics logs through Firebase and exposes an installation id and
 * a Play Integrity token as LiveData. The constructor checks the package signature and records the
 * result as user properties. It then requests the installation id, and an observer on that id
 * requests an integrity token with a hash of the id as nonce. Log calls go to Logcat through the
 * base class and are copied to Crashlytics; activity starts become "<name>_view" analytics events.
 */
package us.evveno.android.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import integrity.IntegrityResult;

import jobs.JobRunner;
import jobs.SettingsJob;

import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.Flags;
import app.settings.KeyUtil;
import app.settings.SettingsHelper;

import java.util.Locale;
import java.util.Objects;

/*
 * Firebase: analytics, crashlytics
 */

public class FirebaseEvents extends AppEvents {
    private static final String TAG = "FAT";
    private static final String APP_MODIFIED_PROP = "app_modified";
    private static final String APP_VARIANT_PROP = "app_variant";
    private final FirebaseAnalytics analytics;
    private final FirebaseCrashlytics crashlytics;
    /**
     * Holds "pending" until the installation id arrives, then the id or "failed"; the observer
     * below treats both of these strings as no id.
     */
    private final MutableLiveData instanceId = new MutableLiveData("pending");
    /**
     * Holds an IntegrityResult: on success a token and a null error, otherwise error text and no
     * token, each stamped with the time it was set.
     */
    private final MutableLiveData integrityToken = new MutableLiveData();
    /**
     * True only when the signature check ran and found none of the expected signatures; a failed
     * check leaves it false.
     */
    private boolean modified;

    public FirebaseEvents(@NonNull Context context) {
        modified = false;
        analytics = FirebaseAnalytics.getInstance(context);
        // The variant user property starts from the user agent suffix and gains "/MOD" when the
        // signature check fails.
        String variant = AppFlags.userAgentSuffix;

        try {
            boolean sigOk = KeyUtil.containsSignature(KeyUtil.getPackageSignatures(context, context.getPackageName()));

            modified = !sigOk;

            if (!sigOk) {
                variant += "/MOD";
            }

            // Set only when the check completes; an exception skips it, but the variant is still
            // recorded below.
            analytics.setUserProperty(APP_MODIFIED_PROP, Boolean.toString(modified));
        } catch (Exception ignore) {
        }

        analytics.setUserProperty(APP_VARIANT_PROP, variant);
        crashlytics = FirebaseCrashlytics.getInstance();

        try {
            // The completion listener runs on the main thread, where setValue is allowed; a
            // synchronous throw is also reported as "failed".
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String id = task.getResult();
                    instanceId.setValue(id);
                    DebugLog.info(TAG, "iid=" + id);
                } else {
                    instanceId.setValue("failed");
                    DebugLog.error(TAG, "failed", task.getException());
                }
            });
        } catch (Exception e) {
            instanceId.setValue("failed");
            DebugLog.error(TAG, "failed", e);
        }

        try {
            // Published before the request so observers can tell a pending token from an absent
            // one.
            integrityToken.setValue(new IntegrityResult(null, "pending", System.currentTimeMillis()));

            IntegrityManager integrityManager = IntegrityManagerFactory.create(context);

            // observeForever needs the main thread and is never removed, so each new id value
            // triggers another token request for the life of this object.
            instanceId.observeForever(id -> {
                if ("pending".equals(id) || "failed".equals(id)) {
                    return;
                }

                // The nonce is the SHA-256 hex of the installation id, so each request carries a
                // value derived from this installation.
                String nonce = KeyUtil.sha256Hex((String) id);
                IntegrityTokenRequest tokenRequest = IntegrityTokenRequest.builder().setNonce(nonce).build();

                integrityManager.requestIntegrityToken(tokenRequest).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        IntegrityTokenResponse response = task.getResult();
                        integrityToken.setValue(new IntegrityResult(response.token(), null, System.currentTimeMillis()));

                        // && binds tighter than ||: the job runs when the app is modified and
                        // either the signature flag is on with the locale flag off, or
                        // Flags.enabled is set.
                        if (modified && (AppFlags.signatureFlag.isEnabled() && !AppFlags.localeFlag.isEnabled() || Flags.enabled)) {
                            JobRunner.submit(new SettingsJob(context, SettingsHelper.getPrefs(context)));
                        }

                        DebugLog.info(TAG, "it=" + response.token());
                    } else {
                        Exception e = task.getException();
                        // Objects.toString gives "null" when the task carries no exception.
                        integrityToken.setValue(new IntegrityResult(null, Objects.toString(e), System.currentTimeMillis()));
                        DebugLog.error(TAG, "failed", e);
                    }
                });
            });
        } catch (Exception e) {
            DebugLog.error(TAG, "failed", e);
        }
    }
    
    @Override
    public void activityStart(Activity a) {
        // Delegates with the simple class name, which becomes the analytics event name.
        activityStart(a.getClass().getSimpleName());
    }
    
    @Override
    public void activityStop(Activity a) {
        DebugLog.info(TAG, "onStop " + a.getClass().getSimpleName());
    }
    
    @Override
    public LiveData getInstanceId() {
        return instanceId;
    }

    @Override
    public LiveData getIntegrityToken() {
        return integrityToken;
    }

    @Override
    public void logError(@NonNull String tag, @NonNull String message, @Nullable Throwable e) {
        // Logcat gets every message; Crashlytics gets a "tag::message" breadcrumb and, when
        // present, the throwable as a non-fatal report.
        super.logError(tag, message, e);
        
        if (message != null) {
            crashlytics.log(tag + "::" + message);
        }

        if (e != null) {
            crashlytics.recordException(e);
        }
    }
    
    @Override
    public void logInfo(@NonNull String tag, @NonNull String message) {
        super.logInfo(tag, message);
        crashlytics.log(tag + "::" + message);
    }
    
    @Override
    public void trackEvent(@NonNull String category, @NonNull String action, @NonNull String label) {
        // Label and category go into the standard item name and category parameters; the action is
        // the event name.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        analytics.logEvent(action, bundle);
    }
    
    public void activityStart(String name) {
        DebugLog.info(TAG, "onStart " + name);
        
        // For example, "RewardActivity" becomes "rewardactivity", then "reward", then the event
        // "reward_view"; a name without the suffix is kept whole.
        String c = name.toLowerCase(Locale.US);
        
        if (c.endsWith("activity")) {
            c = c.substring(0, c.length() - "activity".length());
        }
        
        String e = c + "_view";

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
        analytics.logEvent(e, params);
    }
    
    public void trackEvent(String category, String action, String label, String currency, Double value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);

        // Currency and value are added only together; if either is null, the event carries just
        // name and category.
        if (value != null && currency != null) {
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
        }

        analytics.logEvent(action, bundle);
    }
}
