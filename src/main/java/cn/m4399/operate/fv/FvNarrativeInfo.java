package cn.m4399.operate.fv;

import cn.m4399.operate.provider.JsonFields;

import org.json.JSONObject;

/**
 * The popup a face-verify popup's link opens (possibly none).
 */
public class FvNarrativeInfo {
    public String title;
    public String content;
    public FvAction positiveAction;
    public FvAction negativeAction;

    /**
     * Unlike FvDialogInfo this is no ResponseModel; callers parse it themselves.
     */
    public void parse(JSONObject json) {
        JsonFields.fill(this, json);
    }
}
