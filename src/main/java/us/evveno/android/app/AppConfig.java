/*
 * Provides remote configuration behind a base class whose values are all empty defaults. Its
 * nested Initializer, run by the AndroidX startup library, reads the implementation class name
 * from a string resource and maps "firebase" to FirebaseConfig. If loading fails, it falls back to
 * a base instance.
 */
package us.evveno.android.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collections;
import java.util.List;

import us.evveno.android.R;

/*
 * App configuration; the base class returns empty values.
 */

public class AppConfig {
    /**
     * Shared by every base instance and never given a value, so observers of getLiveConfig are
     * never called.
     */
    private static final MutableLiveData emptyData = new MutableLiveData();

    public LiveData getLiveConfig() {
        return emptyData;
    }

    @NonNull
    public String getString(@NonNull String name) {
        return "";
    }

    public int getFetchStatus() {
        // Base values are fixed at 0; FirebaseConfig returns the live fetch status and time
        // instead.
        return 0;
    }

    public long getFetchTimeMillis() {
        return 0;
    }

    public static class Initializer implements androidx.startup.Initializer<AppConfig> {
        @NonNull
        @Override
        public AppConfig create(@NonNull Context context) {
            // Any value other than "firebase" is taken as a fully qualified class name, which
            // needs a public no-argument constructor.
            String s = context.getResources().getString(R.string.configClassKey);

            if ("firebase".equals(s)) {
                s = "us.evveno.android.app.FirebaseConfig";
            }

            try {
                return (AppConfig) context.getClassLoader().loadClass(s).newInstance();
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                e.printStackTrace();
                return new AppConfig();
            }
        }

        @NonNull
        @Override
        public List<Class<? extends androidx.startup.Initializer<?>>> dependencies() {
            // No dependencies, so the startup library may create this before any other
            // initializer.
            return Collections.emptyList();
        }
    }
}
