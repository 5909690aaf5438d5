package cn.m4399.operate;

import cn.m4399.operate.provider.JsonFields;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * What the one-key (carrier) login page offers besides the carrier's own login.
 */
public class BindModel {
    /**
     * mainLink: the web login for another account; extraLink: the page of the page's extra link;
     * style: how the carrier page looks (see {@link AuthStyleLoader}).
     */
    public static class Options implements ResponseModel {
        public String mainLink;
        public String extraLink;
        public JSONObject style;

        @Override
        public boolean isSuccess(int httpStatus, JSONObject json) {
            // Success needs code 200 and a non-empty result/mainLink; any other answer counts as a
            // failed request.
            return new JSONLint().same(200, "code").notEmpty("result", "mainLink").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            JsonFields.fill(this, json);
        }
    }
}
