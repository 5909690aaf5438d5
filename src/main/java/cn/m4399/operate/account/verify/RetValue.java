package cn.m4399.operate.account.verify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The captcha the user typed, sent back with the id of the picture it answers.
 */
public class RetValue {
    private final String id;
    private final String uid;
    private final String value;

    RetValue(String id, String uid, String value) {
        this.id = id;
        this.uid = uid;
        this.value = value;
    }

    public String jsonfy() {
        try {
            return new JSONObject().put("id", id).put("uid", uid).put("value", value).toString();
        } catch (JSONException e) {
            // A null field is left out of the JSON, because put with a null value removes the key.
            return "{}";
        }
    }
}
