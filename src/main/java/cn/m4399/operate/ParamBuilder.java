/*
 * Fluent builder that collects string parameters in a HashMap; a repeated key keeps its last
 * value, and getParams returns the live map rather than a copy.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class ParamBuilder {

    private final Map<String, String> params = new HashMap<>();

    public ParamBuilder add(String key, String value) {
        params.put(key, value);
        return this;
    }

    public ParamBuilder addAll(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

}
