package cn.m4399.operate;

import cn.m4399.operate.provider.JsonFields;

import org.json.JSONObject;

/**
 * A server-configured popup: its text, an optional detail link, and two buttons whose values name
 * the action each runs. Keys are the field names.
 */
public class PopupConfig {
    public String tips;
    public String content;
    public Button negative;
    public Button positive;
    public InterceptDetail detail;

    /**
     * Keys match the field names, so renaming a field changes which JSON key fills it.
     */
    public void parse(JSONObject json) {
        JsonFields.fill(this, json);
    }

    public static class Button {
        public String text;
        /**
         * Names the action the button runs; the label is text.
         */
        public String value;
    }

    public static class InterceptDetail {
        public String title;
        public String url;
        public int routeId;
        public String routeExtra;
    }
}
