/*
 * Collects checks on a JSON object and runs them in the order they were added in on(), stopping at
 * the first one that fails.
 */
package cn.m4399.operate.support.network.toolbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules a JSON reply must meet; {@link #on(JSONObject)} holds only when every rule does, so a
 * missing key fails.
 */
public class JSONLint {
    /**
     * Each rule is {key, subKey, expected}. A null subKey reads key from the top object; otherwise
     * subKey is read from the object under key. A non-null expected marks an equality rule.
     */
    private final List<String[]> rules = new ArrayList<>();

    public JSONLint same(int expected, String key) {
        rules.add(new String[]{key, null, String.valueOf(expected)});
        return this;
    }

    public JSONLint notEmpty(String key) {
        return notEmpty(key, null);
    }

    public JSONLint notEmpty(String key, String subKey) {
        rules.add(new String[]{key, subKey, null});
        return this;
    }

    public boolean on(JSONObject json) {
        if (json == null) return false;
        for (String[] rule : rules) {
            // When there is no object under key, owner is null and the value counts as absent, so
            // the rule fails.
            JSONObject owner = rule[1] == null ? json : json.optJSONObject(rule[0]);
            Object value = owner == null ? null : owner.opt(rule[1] == null ? rule[0] : rule[1]);
            // Example: same(0, "code").notEmpty("result", "token") passes
            // {"code":"0","result":{"token":"t"}} but fails when result is {}.
            if (rule[2] != null ? !isSame(value, Integer.parseInt(rule[2])) : isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSame(Object value, int expected) {
        // Numbers compare as doubles, so 1 and 1.0 both match 1. A string must be exactly the
        // decimal text, so "01" does not match.
        if (value instanceof Number) return ((Number) value).doubleValue() == expected;
        return value instanceof String && value.equals(String.valueOf(expected));
    }

    private static boolean isEmpty(Object value) {
        return value == null || value == JSONObject.NULL || String.valueOf(value).isEmpty()
                || value instanceof JSONObject && ((JSONObject) value).length() == 0
                || value instanceof JSONArray && ((JSONArray) value).length() == 0;
    }
}
