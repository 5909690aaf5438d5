/*
 * Holds one action read from JSON; parseFrom ignores a null object and leaves the fields null,
 * while missing keys become empty strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class PopupAction {
    public String name;
    public String func;
    public String popupId;

    void parseFrom(JSONObject json) {
        if (json == null) {
            return;
        }

        name = json.optString("name");
        func = json.optString("func");
        popupId = json.optString("popup_id", "");
    }
}
