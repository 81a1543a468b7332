/*
 * Provides logging and analytics hooks behind a base class that writes to Logcat and ignores
 * tracking calls. The nested Initializer picks the implementation from a string resource, mapping
 * "firebase" to FirebaseEvents. Unlike the config initializer, it builds the class with the
 * Context. On any failure it returns a base instance.
 */
package us.evveno.android.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import us.evveno.android.R;

/*
 * App events and logging; the base class only writes log messages to Logcat.
 */

public class AppEvents {
    public LiveData getInstanceId() {
        // A fresh holder with no value on every call, so observers are never notified;
        // FirebaseEvents returns a shared holder that it updates.
        return new MutableLiveData();
    }

    public LiveData getIntegrityToken() {
        return new MutableLiveData();
    }

    public void logError(@NonNull String tag, @NonNull String message, @Nullable Throwable e) {
        // Logcat's three-argument form is used only when there is a throwable to print.
        if (e == null) {
            Log.e(tag, message);
        } else {
            Log.e(tag, message, e);
        }
    }

    public void logInfo(@NonNull String tag, @NonNull String message) {
        Log.i(tag, message);
    }

    /**
     * Activity lifecycle and tracking hooks do nothing in the base class.
     */
    public void activityStart(Activity a) {}
    
    public void activityStop(Activity a) {}
    
    public void trackEvent(@NonNull String category, @NonNull String action, @NonNull String label) {}

    public static class Initializer implements androidx.startup.Initializer<AppEvents> {
        @NonNull
        @Override
        public AppEvents create(@NonNull Context context) {
            String s = context.getResources().getString(R.string.eventsClassKey);

            if ("firebase".equals(s)) {
                s = "us.evveno.android.app.FirebaseEvents";
            }

            try {
                // The implementation must have a public constructor taking a Context; if it lacks
                // one, the error falls into the fallback below.
                return (AppEvents) context.getClassLoader().loadClass(s).getConstructor(Context.class).newInstance(context);
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException | NoSuchMethodException | InvocationTargetException e) {
                e.printStackTrace();
                // Any lookup or construction error is printed, and the Logcat-only base instance
                // is used instead.
                return new AppEvents();
            }
        }

        @NonNull
        @Override
        public List<Class<? extends androidx.startup.Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }
}
