package us.evveno.android;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import app.settings.AppFlags;
import app.settings.KeyUtil;
import app.settings.SettingsHelper;
import locale.PreferenceUtils;
import us.evveno.android.app.AppConfig;
import us.evveno.android.app.AppEvents;
import us.evveno.android.lib.LibraryManager;
import us.evveno.android.store.AppStore;

/**
 * The application: loads the environment (preference name, server, version, locale, key), applies
 * the stored night theme and makes the app's services: events and logging (AppEvents), remote
 * config (AppConfig) and the store link (AppStore), each chosen by its Initializer from the resources,
 * and the library (LibraryManager).
 */
public class CommonApplication extends Application {
    private static CommonApplication application;
    private AppEvents events;
    private AppConfig config;
    private AppStore store;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        AppFlags.loadEnvironment(this);
        KeyUtil.loadKeyString(this);
        AppFlags.applySessionLocale(this);
        // the stored night theme, before any screen is made (the theme setting's listener applies later changes)
        AppCompatDelegate.setDefaultNightMode(PreferenceUtils.nightModeOf(
                SettingsHelper.getPrefs(this).getString("theme", "default")));
        // made here, once per application (androidx.startup's AppInitializer would keep them for the process)
        events = new AppEvents.Initializer().create(this);
        config = new AppConfig.Initializer().create(this);
        store = new AppStore.Initializer().create(this);
        // the library: its first start imports the shipped constants and functions, which the lists and graphs read
        LibraryManager.getInstance(this);
    }

    /** Error and info logging (AppEvents). */
    public static AppEvents getInstance() {
        return application.events;
    }

    public static AppEvents getLogger() {
        return application.events;
    }

    /** Analytics (AppEvents). */
    public static AppEvents getTracker() {
        return application.events;
    }

    /** The installation's integrity token (AppEvents.getIntegrityToken). */
    public static AppEvents getIntegrityProvider() {
        return application.events;
    }

    /** The application context, for code without a context of its own (AdUtils). */
    public static CommonApplication getContext() {
        return application;
    }

    public static AppConfig getConfigInfo() {
        return application.config;
    }

    public static AppStore getStore() {
        return application.store;
    }
}
