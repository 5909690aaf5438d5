package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * A reply kept as plain JSON; any delivered HTTP reply is a success, callers check its code.
 */
public class JSONModel implements ResponseModel {
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        // Every 2xx or 3xx reply succeeds whatever its body code. The kept JSON is the "result"
        // object when present, else the whole body.
        return httpStatus >= 200 && httpStatus < 400;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    public JSONObject json() {
        return json;
    }
}
