/*
 * Starts a fixed series of core singletons and static info helpers from one Context, at most once
 * per instance. A boolean flag, set before the work begins, makes every later initialize call do
 * nothing.
 */
package app.ads;

import android.content.Context;

import core.ActivityTracker;
import core.ContextRegistry;
import core.LifecycleMonitor;
import core.StateObserver;

import utils.Checks;
import utils.DeviceInfo;
import utils.EnvironmentInfo;
import utils.ScreenInfo;

/**
 * Initializes the SDK components once.
 */
public class SdkInitializer {
    private boolean initialized;

    private void checkContext(Context context) {
        Checks.requireNonNull(context, "Application Context cannot be null");
    }

    /**
     * Returns the SDK version.
     */
    String getVersion() {
        return "1.4.10-Amazon";
    }

    /**
     * Initializes the SDK components if this hasn't been done yet.
     */
    void initialize(Context context) {
        // The null check runs on every call, even after initialization has happened.
        checkContext(context);
        if (!isInitialized()) {
            // The flag is set before the components start, so if one of them throws, later calls
            // will not retry the rest.
            setInitialized(true);

            // Components start in this fixed order, each receiving the same context.
            ContextRegistry.getInstance().init(context);
            LifecycleMonitor.getInstance().init(context);
            DeviceInfo.init(context);
            ScreenInfo.init(context);
            EnvironmentInfo.init(context);
            StateObserver.getInstance().init(context);
            ActivityTracker.getInstance().init(context);
        }
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return initialized;
    }
}
