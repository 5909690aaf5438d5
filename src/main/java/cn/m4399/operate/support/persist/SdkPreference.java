/*
 * Wraps SharedPreferences. The static get and set methods work on the default file, while
 * instances opened by name add long and float access. Writes go through apply(), which updates
 * memory at once and saves to disk in the background.
 */
package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

/**
 * The SDK's shared preferences: static access to the default file, instances for named ones.
 */
public class SdkPreference {
    private static final String DEFAULT_NAME = "m4399_sdk_preference";
    private final SharedPreferences preferences;

    private SdkPreference(String name) {
        preferences = AlContext.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new wrapper, but Android returns the same SharedPreferences for the same
     * name, so all wrappers of one name see the same values.
     */
    public static SdkPreference instance() {
        return instance(DEFAULT_NAME);
    }

    public static SdkPreference instance(String name) {
        return new SdkPreference(name);
    }

    public static String get(String key, String def) {
        return instance().preferences.getString(key, def);
    }

    public static boolean get(String key, boolean def) {
        return instance().preferences.getBoolean(key, def);
    }

    public static void set(String key, String value) {
        instance().preferences.edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        instance().preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Writes to the default file; read the value back with instance().getLong.
     */
    public static void set(String key, long value) {
        instance().preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public float getFloat(String key, float def) {
        return preferences.getFloat(key, def);
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        // Nothing is stored until the caller calls apply() or commit() on the returned editor.
        return preferences.edit().putFloat(key, value);
    }
}
