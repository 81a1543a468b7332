/*
 * Loads values from Firebase Remote Config and publishes itself through a LiveData whenever
 * activated values change. The constructor first publishes values left from an earlier fetch. It
 * then starts a fetch-and-activate chain whose result may publish again. Each publish also copies
 * three remote strings into minimum-version settings of AppFlags, unless the license state is
 * blocked.
 */
package us.evveno.android.app;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;

import app.settings.AppFlags;
import app.settings.DebugLog;
import app.settings.LicenseState;

import java.util.concurrent.TimeUnit;

/*
 * Firebase Remote Config; fetched values are cached for 4 hours.
 */

public class FirebaseConfig extends AppConfig {
    /**
     * In seconds, as the fetch call expects: 4*60*60 = 14400, so a fetch within that interval of
     * the last one is served from cache.
     */
    private static final long CONFIG_CACHE_EXPIRATION = 4 * 60 * 60;
    private static final String TAG = "FAC";
    private final MutableLiveData liveData = new MutableLiveData();
    private final FirebaseRemoteConfig config;

    public FirebaseConfig() {
        config = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigInfo info = config.getInfo();
        // A fetch time above 0 means values from an earlier fetch exist, so they are published at
        // once without waiting for the network.
        if (info.getFetchTimeMillis() > 0) {
            postUpdate();
        } else if (AppFlags.firstInstallTime > 0) {
            // With no earlier fetch, an install older than 60 whole days sets the signature flag's
            // minimum version to the running version code; the day count truncates, so 60 days and
            // 23 hours does not qualify.
            if (TimeUnit.DAYS.convert(System.currentTimeMillis() - AppFlags.firstInstallTime, TimeUnit.MILLISECONDS) > 60) {
                AppFlags.signatureFlag.setMinVersion(Integer.toString(AppFlags.versionCode));
            }
        }

        DebugLog.info(TAG, "Fetch start: " + info.getLastFetchStatus());

        // Activation runs only after a successful fetch; its result is true when activated values
        // changed, and only then is an update published.
        config.fetch(CONFIG_CACHE_EXPIRATION).onSuccessTask(avoid -> config.activate()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Boolean updated = task.getResult();
                DebugLog.info(TAG, "Fetch successful: updated=" + updated);
                if (updated) {
                    postUpdate();
                }
            } else {
                DebugLog.error(TAG, "Fetch failed");
            }
        });
    }

    @Override
    public int getFetchStatus() {
        return config.getInfo().getLastFetchStatus();
    }

    @Override
    public long getFetchTimeMillis() {
        return config.getInfo().getFetchTimeMillis();
    }

    @Override
    public LiveData getLiveConfig() {
        return liveData;
    }

    @NonNull
    @Override
    public String getString(@NonNull String name) {
        return config.getString(name);
    }

    private void postUpdate() {
        // setValue needs the main thread; task listeners added without an executor run there.
        liveData.setValue(this);
        // In a blocked license state, the three flags keep their current minimum versions.
        if (LicenseState.isNotBlocked()) {
            AppFlags.signatureFlag.setMinVersion(config.getString("m1"));
            AppFlags.installerFlag.setMinVersion(config.getString("m2"));
            AppFlags.localeFlag.setMinVersion(config.getString("m3"));
        }
    }
}
