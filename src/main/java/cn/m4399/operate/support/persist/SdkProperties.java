package cn.m4399.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AlContext;

/**
 * Key-value store of one unit (its own preferences file); a put is stored on apply().
 */
public class SdkProperties {
    private final SharedPreferences preferences;

    private SdkProperties(String unit) {
        // The unit name is prefixed, e.g. unit "login" uses the file "m4399_sdk_login".
        preferences = AlContext.appContext().getSharedPreferences("m4399_sdk_" + unit, Context.MODE_PRIVATE);
    }

    public static SdkProperties fromUnit(String unit) {
        return new SdkProperties(unit);
    }

    public String get(String key, String def) {
        return preferences.getString(key, def);
    }

    /**
     * Puts chained on the returned editor are stored in one write when it is applied; without
     * apply() nothing is kept.
     */
    public SharedPreferences.Editor put(String key, String value) {
        return preferences.edit().putString(key, value);
    }
}
