package cn.m4399.operate.account;

import cn.m4399.operate.provider.JsonFields;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * Answer of the sign-in service: the user the sent session or token stands for, else the web
 * login pages; "verify" asks for a captcha first. A failed answer keeps an empty (invalid) user.
 */
public class OauthModel implements ResponseModel {
    public UserModel userModel = new UserModel();
    String webMainUrl;
    String webBackupUrl;
    JSONObject verifyModel;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // A 200 answer without a non-empty "result" counts as failed.
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Missing keys give an empty string or null from the opt getters, so parsing never throws.
        // A user absent from the answer leaves userValid false.
        JsonFields.fill(userModel, json.optJSONObject("user"));
        webMainUrl = json.optString("web_main");
        webBackupUrl = json.optString("web_backup");
        verifyModel = json.optJSONObject("verify");
    }

    boolean userValid() {
        return userModel.isValid();
    }

    boolean needVerify() {
        return verifyModel != null;
    }
}
