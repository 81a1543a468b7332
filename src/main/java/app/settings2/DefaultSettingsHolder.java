/*
 * Holds one shared Settings instance, built eagerly from five Defaults.empty() values and false.
 */
package app.settings2;

import common.Defaults;

public abstract class DefaultSettingsHolder {

    public static final Settings getInstance() {
        return instance;
    }

    private static final Settings instance = new SettingsImpl(
        Defaults.empty(),
        Defaults.empty(),
        Defaults.empty(),
        Defaults.empty(),
        Defaults.empty(),
        false);
}
