/*
 * Returns the shared default Settings instance from DefaultSettingsHolder.
 */
package app.settings2;

public abstract class SettingsHolder {

    public static final Settings get() {
        return DefaultSettingsHolder.getInstance();
    }
}
