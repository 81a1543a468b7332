package app.settings;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The settings of one workspace: a value stored in the workspace file wins, anything else comes
 * from the base file. With one file both are the same. Edits go to the workspace file.
 */
public class PreferencesWrapper implements SharedPreferences {
    private final SharedPreferences base;
    private final SharedPreferences prefs;

    public PreferencesWrapper(SharedPreferences base) {
        this(base, base);
    }

    public PreferencesWrapper(SharedPreferences base, SharedPreferences prefs) {
        this.base = base;
        this.prefs = prefs;
    }

    /**
     * The base file, for settings that are not per workspace.
     */
    public SharedPreferences getBase() {
        return base;
    }

    public boolean getBaseBoolean(String key, boolean defValue) {
        return base.getBoolean(key, defValue);
    }

    private SharedPreferences source(String key) {
        return prefs.contains(key) ? prefs : base;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>(base.getAll());
        all.putAll(prefs.getAll());
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        return source(key).getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return source(key).getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return source(key).getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return source(key).getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return source(key).getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return source(key).getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key) || base.contains(key);
    }

    @Override
    public Editor edit() {
        return prefs.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        base.registerOnSharedPreferenceChangeListener(listener);
        if (prefs != base) {
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        base.unregisterOnSharedPreferenceChangeListener(listener);
        if (prefs != base) {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
}
