package us.evveno.android.app;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import f7.j_2;

import util.AppFlags;
import app.settings.DebugLog;
import app.settings.LicenseState;

import java.util.concurrent.TimeUnit;

/*
 * Firebase Remote Config; fetched values are cached for 4 hours.
 */

public class FirebaseConfig extends AppConfig {
    /**
     * In seconds: 4 * 60 * 60 = 14400, which is 4 hours.
     */
    private static final long CONFIG_CACHE_EXPIRATION = 4 * 60 * 60;
    private static final String TAG = "FAC";
    private final MutableLiveData liveData = new MutableLiveData();
    private final FirebaseRemoteConfig config;

    public FirebaseConfig() {
        config = FirebaseRemoteConfig.getInstance();

        j_2 info = config.f();
        // Same value getFetchTimeMillis() returns. Above 0 means an earlier fetch exists, so its
        // values are published before the new fetch ends.
        if (info.b() > 0) {
            postUpdate();
        } else if (AppFlags.firstInstallTime > 0) {
            // Counts whole days, truncated: 60 days 23 hours still counts as 60, so this fires
            // from day 61.
            if (TimeUnit.DAYS.convert(System.currentTimeMillis() - AppFlags.firstInstallTime, TimeUnit.MILLISECONDS) > 60) {
                AppFlags.signatureFlag.set(Integer.toString(AppFlags.versionCode));
            }
        }

        DebugLog.info(TAG, "Fetch start: " + info.a());

        config.fetch(CONFIG_CACHE_EXPIRATION).p(avoid -> config.d()).c(task -> {
            if (task.n()) {
                Boolean updated = task.k();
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
        return config.f().a();
    }

    @Override
    public long getFetchTimeMillis() {
        return config.f().b();
    }

    @Override
    public LiveData getLiveConfig() {
        return liveData;
    }

    @NonNull
    @Override
    public String getString(@NonNull String name) {
        return config.j(name);
    }

    private void postUpdate() {
        liveData.k(this);
        // liveData receives this instance first. The flags are copied only while
        // LicenseState.isNotBlocked().
        if (LicenseState.isNotBlocked()) {
            AppFlags.signatureFlag.set(config.j("m1"));
            AppFlags.installerFlag.set(config.j("m2"));
            AppFlags.localeFlag.set(config.j("m3"));
        }
    }
}
