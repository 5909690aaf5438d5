/*
 * Holds one popup config read from a server reply. A reply counts as success only when JSONLint
 * finds code 200 and a non-empty result, and only then does JsonFields fill the fields.
 */
package cn.m4399.operate.fv;

import cn.m4399.operate.provider.JsonFields;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * A face-verify (anti-addiction) popup as the server configures it; customerService's value is
 * the service page.
 */
public class FvDialogInfo implements ResponseModel {
    public String title;
    public String content;
    public FvAction positiveAction;
    public FvAction negativeAction;
    /**
     * FVBaseDialog uses closeAction's value, not its text, to decide whether the close icon shows.
     */
    public FvAction closeAction;
    public FvAction linkAction;
    public FvAction customerService;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        JsonFields.fill(this, json);
    }
}
