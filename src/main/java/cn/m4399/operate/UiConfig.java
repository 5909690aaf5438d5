package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * How the carrier login pages look and which of their views do what: the layouts, transitions
 * and style of the SDK, the carrier's protocol and the page's own links.
 */
public class UiConfig {
    private final JSONObject style;
    private final ViewClickBinding[] bindings;

    public UiConfig(JSONObject style, ViewClickBinding... bindings) {
        // A null style becomes empty, so every style getter falls back to its default.
        this.style = style == null ? new JSONObject() : style;
        // Kept as given; with no bindings passed it is an empty array.
        this.bindings = bindings;
    }

    public int authLayout() {
        return Res.layout("m4399_ope_onekey_auth_layout");
    }

    public int privacyDialogLayout() {
        return Res.layout("m4399_ope_onekey_privacy_dialog");
    }

    /** The page that shows a protocol. */
    public int webviewLayout() {
        return Res.layout("m4399_ope_onekey_webview_layout");
    }

    public int startEnterAnim() {
        return Res.anim("m4399_ope_support_slide_in_right");
    }

    public int startExitAnim() {
        return Res.anim("m4399_ope_support_slide_out_left");
    }

    public int finishEnterAnim() {
        return Res.anim("m4399_ope_support_slide_in_left");
    }

    public int finishExitAnim() {
        return Res.anim("m4399_ope_support_slide_out_right");
    }

    /** The app logo from the style; 0 keeps the layout's or the carrier's default. */
    public int logo() {
        // The drawable is looked up only when the style has a "logo" key.
        return style.has("logo") ? Res.drawable(style.optString("logo")) : 0;
    }

    public ViewClickBinding[] clickBindings() {
        return bindings;
    }

    public JSONObject styleConfig() {
        return style;
    }

    public boolean isPrivacyChecked() {
        // An absent key reads as unchecked.
        return style.optBoolean("privacyChecked");
    }

    public ProtocolLink protocolLink() {
        // Built anew on each call, for the carrier current at that moment.
        return new ProtocolLink(MNC.current());
    }

    public int navMode() {
        // An absent key gives 0.
        return style.optInt("navMode");
    }

    /** The theme colour of the page's own views. */
    public int themeColor() {
        // Taken from the SDK colour resource, not from the style JSON.
        return Res.getColor(Res.color("m4399_ope_onekey_theme"));
    }

    /** Whether a failed login closes a page that offers no other way. */
    public boolean isFinishOnNoOther() {
        // Always true.
        return true;
    }

    /**
     * Ties a view id on the carrier page to the click handler it gets.
     */
    public static class ViewClickBinding {
        public final int viewId;
        public final View.OnClickListener clickListener;

        public ViewClickBinding(int viewId, View.OnClickListener clickListener) {
            this.viewId = viewId;
            this.clickListener = clickListener;
        }
    }
}
