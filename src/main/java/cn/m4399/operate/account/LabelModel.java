/*
 * Response model that accepts an answer only when its "code" field is 200 and keeps the whole JSON
 * object as the label.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The label the server shows on the login window.
 */
class LabelModel implements ResponseModel {
    JSONObject label;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JSONLint().same(200, "code").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        label = json;
    }
}
