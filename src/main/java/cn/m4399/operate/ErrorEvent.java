/*
 * Collects the fields of an error report, starting from the SDK's common params. Every setter
 * stores its value as a string and returns this for chaining, and a later put of the same key
 * overwrites the earlier one. report() adds the user id and posts the map.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * An error seen at run time, built up field by field and sent to the statistics server by
 * {@link #report()}.
 */
public class ErrorEvent {
    private static final String ERROR_URL = "https://sdk-tj.img-cdn.example/sdk/error.html";
    /**
     * The builder writes straight into this map, and report() posts it as the request body.
     */
    private final Map<String, String> fields = SdkProvider.getInstance().commonParams();

    /** What went wrong, e.g. "net.domain_recovery". */
    public ErrorEvent type(String type) {
        return put("type", type);
    }

    public ErrorEvent put(String key, Object value) {
        // String.valueOf turns a null value into "null".
        fields.put(key, String.valueOf(value));
        return this;
    }

    public ErrorEvent extras(Map<?, ?> extras) {
        // Extras are written after whatever came before, so a key such as "type" in them overrides
        // the earlier value.
        for (Map.Entry<?, ?> e : extras.entrySet()) {
            put(String.valueOf(e.getKey()), e.getValue());
        }
        return this;
    }

    public ErrorEvent intent(Intent intent) {
        // A null intent is recorded as an empty value.
        return put("intent", intent == null ? "" : intent.toUri(0));
    }

    public ErrorEvent error(Throwable e) {
        return put("error", Log.getStackTraceString(e));
    }

    public ErrorEvent code(int code) {
        return put("code", code);
    }

    public ErrorEvent message(String message) {
        return put("message", message);
    }

    public ErrorEvent activity(Activity activity) {
        return put("activity", activity == null ? "" : activity.getClass().getName());
    }

    public void report() {
        // Put last, so it replaces any "uid" set earlier.
        fields.put("uid", SdkProvider.getInstance().getUser().uid);
        Request.post().api(ERROR_URL).body(fields).commit();
    }
}
