package cn.m4399.operate;

import cn.m4399.operate.provider.JsonFields;

import org.json.JSONObject;

/**
 * Fills the styles of the carrier (CM) page from the style config; what it leaves out keeps the
 * SDK's look.
 */
public class AuthStyleLoader {
    /**
     * The style argument must not be null. Each target reads only the object under its own key,
     * and a missing key gives null to the fill.
     */
    public void load(JSONObject style, NumberStyle number, LogBtnStyle logBtn, LogBtnTextStyle logBtnText,
                     ExtraStyle extra, CheckBoxStyle checkBox, PrivacyStyle privacy) {
        JsonFields.fill(number, style.optJSONObject("number"));
        JsonFields.fill(logBtn, style.optJSONObject("logBtn"));
        JsonFields.fill(logBtnText, style.optJSONObject("logBtnText"));
        JsonFields.fill(extra, style.optJSONObject("extra"));
        JsonFields.fill(checkBox, style.optJSONObject("checkBox"));
        JsonFields.fill(privacy, style.optJSONObject("privacy"));
    }
}
