/*
 * Opens an app-store listing, and provides an androidx.startup initializer that builds the
 * concrete store named by the default_store string resource. The keys "amazon" and "google_play"
 * map to the matching subclasses. Any other value is loaded as a class name, with Google Play as
 * the fallback.
 */
package us.evveno.android.store;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import us.evveno.android.R;

public abstract class AppStore {

    /**
     * Passes nulls, so subclasses show this app's own page with no referrer.
     */
    public boolean openAppDetailsPage(Context context) {
        return openAppDetailsPage(context, null, null);
    }

    public abstract boolean openAppDetailsPage(Context context, String appPackageName, String referrer);

    public static class Initializer implements androidx.startup.Initializer<AppStore> {
        @Override
        public AppStore create(Context context) {
            String storeName = context.getResources().getString(R.string.default_store);
            AppStore store;
            switch (storeName) {
                case "amazon":
                    store = new AmazonAppStore();
                    break;

                case "google_play":
                    store = new GooglePlayStore();
                    break;

                default:
                    try {
                        // The resource value must then be the fully qualified name of an AppStore
                        // subclass with an accessible no-argument constructor.
                        store = (AppStore) context.getClassLoader().loadClass(storeName).newInstance();
                    } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
                        e.printStackTrace();
                        // A missing class or failed construction is logged and replaced with
                        // Google Play.
                        store = new GooglePlayStore();
                    }
                    break;
            }
            return store;
        }

        @Override
        public List<Class<? extends androidx.startup.Initializer<?>>> dependencies() {
            // Declares no other initializers that must run first.
            return Collections.emptyList();
        }
    }
}
