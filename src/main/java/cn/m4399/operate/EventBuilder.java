package cn.m4399.operate;

import cn.m4399.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;

/**
 * A step of a carrier SDK: its success is logged with the time it took, its failure reported as
 * an error event with the vendor and what it answered.
 */
public class EventBuilder {
    private final Map<String, Object> fields = new HashMap<>();
    private String action;
    /**
     * succeed() measures from this, so start() has to come first.
     */
    private long start;

    public EventBuilder action(String action) {
        this.action = action;
        return this;
    }

    public EventBuilder vendor(String name, String version, String mnc, String appId) {
        // The vendor field joins the two, e.g. name "x" and version "1.2" give "x/1.2".
        fields.put("vendor", name + "/" + version);
        fields.put("mnc", mnc);
        fields.put("vendor_app_id", appId);
        return this;
    }

    public EventBuilder put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public EventBuilder start() {
        start = System.currentTimeMillis();
        return this;
    }

    public void succeed() {
        AlLog.d("%s succeeded in %s ms, %s", action, System.currentTimeMillis() - start, fields);
    }

    public void report() {
        // The type becomes "onekey." plus the action, e.g. "onekey.login"; success is only logged,
        // never reported.
        new ErrorEvent().type("onekey." + action).extras(fields).report();
    }
}
