/*
 * Maps an under-age notice response into a title, a tip text and two button models; isSuccess
 * checks the whole response before parse fills the fields.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class AgeTipModel implements ResponseModel {
    private String title;
    private String underAgeTip;
    private ButtonModel okButton;
    private ButtonModel cancelButton;

    public ButtonModel getCancelButton() {
        return cancelButton;
    }

    public ButtonModel getOkButton() {
        return okButton;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSuccess(int code, JSONObject js) {
        // Passes only when the body's own "code" field is 200 and "result" is not empty; the HTTP
        // status argument is not used.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(js);
    }

    @Override
    public void parse(JSONObject json) {
        // A missing title or tip becomes an empty string rather than null.
        title = json.optString("title", "");
        underAgeTip = json.optString("under_age_tip", "");
        okButton = new ButtonModel().parse(json.optJSONObject("btn_ok"));
        cancelButton = new ButtonModel().parse(json.optJSONObject("btn_cancel"));
    }

}
