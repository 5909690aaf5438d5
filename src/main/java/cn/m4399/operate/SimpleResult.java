/*
 * Response model that succeeds when JSONLint finds a non-empty code field, whatever its value, and
 * exposes the boolean result field.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class SimpleResult implements ResponseModel {
    private boolean result;

    public boolean getResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        return new JSONLint()
                .notEmpty("code")
                .on(body);
    }

    @Override
    public void parse(JSONObject body) {
        // optBoolean gives false when result is missing.
        result = body.optBoolean("result");
    }
}
