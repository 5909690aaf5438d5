/*
 * Response model for a popup: it accepts a response only with code 200 and a non-empty result,
 * then reads content, id, display time and transparency.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class PopupResponse implements ResponseModel {

    public String content;
    public String popupId;
    public int lastTime;
    public float transparency = 0.6f;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.content = json.optString("content");
        // The explicit "" default means a missing id is never null.
        this.popupId = json.optString("popup_id", "");
        this.lastTime = json.optInt("last");

        // The 0.6 default stays when the key is missing or empty; any other non-numeric text makes
        // Float.parseFloat throw.
        String transString = json.optString("transparency");
        if (!TextUtils.isEmpty(transString)) {
            this.transparency = Float.parseFloat(transString);
        }
    }
}
