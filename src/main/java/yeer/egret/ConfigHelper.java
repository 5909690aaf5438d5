/*
 * Fetches the remote config with a Volley GET and copies its fields into this helper and
 * GameCfg.ins. init must run first, as start uses its name and context. A body that parses is
 * saved in preferences under the helper's name; on a network error that saved answer is parsed
 * instead, and the callback runs in both cases.
 */
package yeer.egret;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.launcher.king4399.GameCfg;

/**
 * Fetches the game's remote config. The last good answer is kept under the config's name and used when a
 * fetch fails; the callback always runs, on the UI thread.
 */
public class ConfigHelper {
    private static final String TAG = "ConfigHelper";
    /**
     * These starting values stay when neither the network nor the cache gives a config; -1 means
     * no count was given.
     */
    public String cfg_gameUrl = "";
    public boolean cfg_auto_rotate;
    public int cfg_auto_rotate_max_count = -1;

    private String name;
    private Context context;

    public void init(String name, Context context, EgretNativeAndroid engine) {
        this.name = name;
        // Keeping the application context avoids holding on to the activity.
        this.context = context.getApplicationContext();
    }

    public void start(String url, final ComCallBack<ConfigHelper> cb) {
        final SharedPreferences cache = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        StringRequest request = new StringRequest(Request.Method.GET, hosted(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                // Only a body that parsed is cached, so a bad answer never replaces a good one.
                if (parse(body))
                    cache.edit().putString("answer", body).apply();
                cb.CallBack(ConfigHelper.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "config fetch failed: " + error);
                // With nothing cached or a cache that fails to parse, the fields keep their
                // earlier values.
                parse(cache.getString("answer", null));
                cb.CallBack(ConfigHelper.this);
            }
        });
        // Volley's own HTTP cache is skipped, so every call asks the server.
        request.setShouldCache(false);
        Volley.newRequestQueue(context).add(request);
    }

    private boolean parse(String body) {
        try {
            JSONObject cfg = JSON.parseObject(body);
            if (cfg == null)
                return false;
            cfg_gameUrl = cfg.getString("gameUrl") == null ? "" : cfg.getString("gameUrl");
            cfg_auto_rotate = cfg.getBooleanValue("auto_rotate");
            // A missing key gives -1, so an explicit 0 stays distinct from no value.
            cfg_auto_rotate_max_count = cfg.containsKey("auto_rotate_max_count") ? cfg.getIntValue("auto_rotate_max_count") : -1;
            GameCfg.ins.useShowExitDialog = cfg.getBooleanValue("useShowExitDialog");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "bad config: " + body, e);
            return false;
        }
    }

    /** Points the remote host at the one the system property remote.host names, when it is set. */
    static String hosted(String url) {
        String host = System.getProperty("remote.host");
        if (host == null || host.isEmpty())
            return url;
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return host + (path < 0 ? "" : url.substring(path));
    }
}
