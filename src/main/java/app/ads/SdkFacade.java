/*
 * Static entry point that forwards every call to one shared SdkInitializer, created when the class
 * is initialized, so all callers see the same initialization state.
 */
package app.ads;

import android.content.Context;

/**
 * Static entry point for activating the SDK.
 */
public abstract class SdkFacade {
    private static SdkInitializer initializer = new SdkInitializer();

    public static void initialize(Context context) {
        // The application context is passed on instead of the given one, and a null context fails
        // here, before the initializer's own null check.
        initializer.initialize(context.getApplicationContext());
    }

    public static String getVersion() {
        return initializer.getVersion();
    }

    public static boolean isInitialized() {
        return initializer.isInitialized();
    }
}
