/*
 * Response model that accepts a body whose code field is 200 or 201, ignores the HTTP status
 * argument and reads nothing from the body.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class CreatedModel implements ResponseModel {
    static final int CODE_CREATED = 201;

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        int code = body.optInt("code");
        return code == 200 || code == CODE_CREATED;
    }

    public static boolean isCreated(int status) {
        return status == CODE_CREATED;
    }

    @Override
    public void parse(JSONObject body) {

    }
}
