package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button the server names; none leaves the name empty.
 */
public class ButtonModel {
    public String name = "";

    /**
     * A null json leaves the name as it is. A missing name key gives an empty string.
     */
    public ButtonModel parse(JSONObject json) {
        if (json != null) {
            name = json.optString("name");
        }
        return this;
    }
}
