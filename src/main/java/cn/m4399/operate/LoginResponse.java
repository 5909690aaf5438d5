package cn.m4399.operate;

import cn.m4399.operate.provider.JsonFields;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * Answer of the account check after a login and on refresh: code 200 lets the user play, 10225
 * intercepts with a popup (type 3: the exit popup, else the face-verify popups of config).
 */
public class LoginResponse implements ResponseModel {
    /** The whole answer, as the exit popup reads it. */
    public JSONObject body;
    public int type;
    public JSONObject config;
    public boolean bindSkip;
    public boolean phoneBound;
    public boolean silent;
    public boolean relogin;
    /** The game needs the exclusive activation of this user. */
    public boolean activation;
    public int antiCode;
    /** Seconds until the next check while the user plays; 0 for none. */
    public int interval;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // Kept for every answer, including ones this method rejects.
        body = json;
        int code = json.optInt("code");
        // 10225 passes as well, so its popup fields still get parsed; any other code fails.
        return code == 200 || code == 10225;
    }

    @Override
    public void parse(JSONObject json) {
        // Fills each field from the key of its own name.
        JsonFields.fill(this, json);
    }
}
