package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small JSON store the user-centre pages keep across sessions (e.g. coupon render states, keyed
 * "uid-key").
 */
public class SdkCache {
    private static final String KEY = "sdk_cache";
    private JSONObject json;

    public JSONObject json() {
        // Loaded lazily, once. Stored text that won't parse starts an empty store instead of
        // failing.
        if (json == null) {
            try {
                json = new JSONObject(SdkPreference.get(KEY, "{}"));
            } catch (JSONException e) {
                json = new JSONObject();
            }
        }
        return json;
    }

    /**
     * Changes made through json() stay in memory until this is called.
     */
    public void commit() {
        SdkPreference.set(KEY, json().toString());
    }

    /**
     * Drops the current user's values, e.g. on logout.
     */
    public void clear() {
        // The "-" keeps uid 12 from matching the keys of uid 123.
        String prefix = SdkProvider.getInstance().getUser().uid + "-";
        // Keys are removed through the iterator while it walks them.
        for (java.util.Iterator<String> keys = json().keys(); keys.hasNext(); ) {
            if (keys.next().startsWith(prefix)) {
                keys.remove();
            }
        }
        commit();
    }
}
