package cn.m4399.operate;

import cn.m4399.operate.provider.JsonFields;

import org.json.JSONObject;

/**
 * Download and dialog texts of the game box app, from the SDK config.
 */
public class GameBoxInfo {
    public String downloadUrl;
    public String iconUrl;
    public String cardImageUrl;
    public String cardContent;
    /**
     * defaultTip, switchEntry and loginEntry are overwritten by parse, falling back to
     * primary.message when their key is absent.
     */
    public String defaultTip;
    public String switchEntry;
    public String loginEntry;
    public Texts primary;
    public Texts secondary;
    public Texts startTexts;
    public Texts downloadTexts;
    public Texts installTexts;

    public static class Texts {
        public String title;
        public String message;
        public String negativeText;
        public String positiveText;
        public String pauseText;
    }

    /**
     * Each field is read from the key of its own name.
     */
    void parse(JSONObject json) {
        // Runs first so that primary is in place before the fallbacks below read primary.message.
        JsonFields.fill(this, json);
        // Entries without their own tip show the primary message.
        defaultTip = json.optString("defaultTip", primary.message);
        switchEntry = json.optString("switchEntry", primary.message);
        loginEntry = json.optString("loginEntry", primary.message);
    }
}
