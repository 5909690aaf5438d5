/*
 * A coupon popup dialog that renders one CouponData and turns its button clicks into navigation,
 * user-center entries, toasts or a call to the game's result listener. The constructor registers
 * the dialog as an observer of SdkProvider, and dismiss removes it. While the dialog is
 * registered, a UserModel update closes it and resets the coupon tracker. initView fills the
 * shared texts and bindEvents wires the close and tips buttons, then lets bindExtras add more.
 * Subclasses call report, handleClick and applyGradient for their own buttons and styling.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ReportBuilder;
import cn.m4399.operate.GameBoxRouter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.xbus.XBus;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

class CouponDialog extends AbsDialog implements Observer {
    /**
     * The coupon block this dialog renders; every view text, button action and report value comes
     * from it.
     */
    private final CouponResponse.CouponData coupon;
    /**
     * Last extras JSON built by report and kept across calls, so if building throws, the text from
     * the previous call, or null on the first, is what gets reported.
     */
    private String resultJson;

    CouponDialog(Activity context, Builder builder, CouponResponse.CouponData data) {
        // The translucent content theme is set on the builder before the base dialog is
        // constructed.
        super(context, builder.theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));

        coupon = data;

        // getOwnerActivity, used by showUserCenter and by the GameBoxRouter starts in handleClick,
        // returns this activity.
        setOwnerActivity(context);
        // The registration lasts until dismiss removes it, so a login change reaching update while
        // the dialog is up closes it.
        SdkProvider.getInstance().addObserver(this);
    }

    private void showUserCenter(String entry) {
        // Other SDK windows are asked to close before the user center opens at the given entry.
        WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
        // The subclass posts CouponEvent 2 when the user center is created and 1 when it is
        // cancelled, and hides the floating button while it is open, showing it again on cancel.
        new UserCenterDialog(getOwnerActivity(), entry, "", false, false) {
            @Override
            public void cancel() {
                super.cancel();
                SdkProvider.getInstance().fab().show(FabController.ShowSource.USER_CENTER);
                XBus.singleton().post(CouponEvent.obtain(1));
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                XBus.singleton().post(CouponEvent.obtain(2));
            }

            @Override
            public void show() {
                super.show();
                // The hide runs on the main thread 100 ms after show returns, not inside show
                // itself.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SdkProvider.getInstance().fab().hide(FabController.ShowSource.USER_CENTER);
                    }
                }, 100);
            }
        }.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every close path, including update, comes through here, so the observer registration
        // made in the constructor is dropped whenever the dialog closes.
        SdkProvider.getInstance().deleteObserver(this);
    }

    @Override
    protected void bindEvents() {
        bindClick(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                StatsReporter.report(202);
            }
        });

        // The tips button always takes the navigation switch in handleClick, since isUse is false,
        // and passes no coupon item, so a jump-to-post-coupon func opens with an empty coupon id
        // string.
        bindClick(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                StatsReporter.report(175);
                handleClick(null, coupon.tipsFunc, coupon.tipsUrl, false);
            }
        });

        // Runs after the shared buttons are bound, so a subclass adds its own handlers on top of
        // them.
        bindExtras();
    }

    /**
     * Binds what a particular coupon popup adds to the layout; nothing by default.
     */
    protected void bindExtras() {
    }

    @Override
    protected void initView() {
        // The title may carry HTML markup.
        setViewText(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(coupon.title));
        setViewText(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), coupon.tipsName);
        // optString gives an empty tipsMoney when the server omits it, and the bottom icon is then
        // removed from the layout; the null check covers layouts without that view.
        if (TextUtils.isEmpty(coupon.tipsMoney)) {
            View bottomIcon = findViewById(Res.id("m4399_ope_new_coupon_bottom_icon"));
            if (bottomIcon != null) bottomIcon.setVisibility(View.GONE);
        } else {
            setViewText(Res.id("m4399_ope_new_coupon_bottom_icon"), coupon.tipsMoney);
        }
        // The use label replaces buttonName only when a result listener is set and useButtonName
        // is non-empty. handleClick and getReportBtnRes test the same pair, so the label, the
        // action and the report agree. Example: with a listener and useButtonName "Use" the button
        // reads "Use"; without a listener it reads buttonName.
        boolean hasResultListener = CouponManager.getInstance().getResultListener() != null;
        boolean hasUseButtonName = !TextUtils.isEmpty(coupon.useButtonName);
        setViewText(Res.id("m4399_ope_id_btn_coupon_get"), hasResultListener && hasUseButtonName ? coupon.useButtonName : coupon.buttonName);
        setViewVisible(Res.id("m4399_ope_id_iv_coupon_close"), coupon.hasCloseBtn);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications count; any other argument leaves the dialog open.
        if (!(arg instanceof UserModel)) return;
        dismiss();
        CouponManager.getInstance().resetTracker();
    }

    /**
     * Sends a stats action with extras: pop_type when pop is given, btn_type as the text of
     * getReportBtnRes(func), the joined coupon ids and their count.
     */
    void report(int action, String func, String pop) {
        try {
            JSONObject extras = new JSONObject();
            if (!TextUtils.isEmpty(pop)) extras.put("pop_type", pop);

            if (!TextUtils.isEmpty(func)) {
                int btnRes = getReportBtnRes(func);
                extras.put("btn_type", Res.getString(btnRes));
            }
            List<String> couponIds = coupon.couponIds;
            if (couponIds != null && couponIds.size() > 0) {
                // The list's text form is stripped of brackets, so ids [a, b] become the string
                // "a, b".
                String ids = String.valueOf(coupon.couponIds).replace("[", "").replace("]", "");
                extras.put("coupons", ids);
            }
            extras.put("coupon_num", coupon.couponIds.size());

            resultJson = extras.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        StatsReporter.report(action, resultJson);
    }

    void handleClick(final CouponResponse.CouponData.CouponItem couponItem, String buttonFunc, String buttonUrl, boolean isUse) {
        // In use mode (isUse, a result listener and a use label) the game receives onResult(0, "")
        // and nothing is navigated; otherwise buttonFunc picks the action.
        if (isUse && CouponManager.getInstance().getResultListener() != null && !TextUtils.isEmpty(coupon.useButtonName)) {
            CouponManager.getInstance().getResultListener().onResult(0, "");
        } else {
            switch (buttonFunc) {
                case "jump-to-game-box-activies":
                    // The activity id is the URL's last path segment without ".html", e.g. a URL
                    // ending in /act/123.html gives 123.
                    new GameBoxRouter().activity(Integer.parseInt(Uri.parse(buttonUrl).getLastPathSegment().replace(".html", "")), buttonUrl)
                            .start(getOwnerActivity());
                    break;
                case "jump-to-post-coupon":
                    // With an item, its coupon_ids array is passed as JSON text such as ["a","b"];
                    // without one, as an empty string.
                    new GameBoxRouter()
                            .coupon(couponItem != null ? String.valueOf(couponItem.couponIds) : "")
                            .from(new ReportBuilder().appendSegment(Res.getString(Res.string("m4399_ope_coupon_new_dialog_from")))
                                    .appendSegment(Res.getString(Res.string("m4399_ope_coupon_new_jump_to_from"))))
                            .start(getOwnerActivity());
                    break;
                case "close_to_coupon":
                    showUserCenter(SdkProvider.getInstance().getConfig().userCenter.couponEntry);
                    break;
                case "close_get":
                    ActivityExt.toast(Res.string("m4399_ope_account_coupon_dialog_get_success"));
                    break;
                case "close_to_mycoupon":
                    showUserCenter(SdkProvider.getInstance().getConfig().userCenter.myCouponEntry);
                    break;
                // Unknown funcs do nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Returns a string resource id, not text. The use-mode check comes first, as in handleClick,
     * and close_get and unknown funcs both map to the get label.
     */
    int getReportBtnRes(String buttonFunc) {
        if (CouponManager.getInstance().getResultListener() != null && !TextUtils.isEmpty(coupon.useButtonName)) {
            return Res.string("m4399_ope_coupon_report_btn_use");
        }
        int btnRes;
        switch (buttonFunc) {
            case "jump-to-game-box-activies":
                btnRes = Res.string("m4399_ope_coupon_report_btn_h5");
                break;
            case "jump-to-post-coupon":
                btnRes = Res.string("m4399_ope_coupon_report_btn_box");
                break;
            case "close_to_coupon":
            case "close_to_mycoupon":
                btnRes = Res.string("m4399_ope_coupon_report_btn_center");
                break;
            default:
                btnRes = Res.string("m4399_ope_coupon_report_btn_get");
        }
        return btnRes;
    }

    /**
     * Paints the view's text top to bottom from backgroundColor to gradientColor, both given as
     * color resource ids.
     */
    void applyGradient(int viewId, int backgroundColor, int gradientColor) {
        float textHeight;
        TextView textView = findViewById(viewId);
        // A layout without this view is left unchanged.
        if (textView == null) return;

        textHeight = textView.getPaint().getTextSize();

        int color = Res.getColor(backgroundColor);
        int gradcolor = Res.getColor(gradientColor);
        // The gradient spans y 0 to the text size in pixels, and CLAMP holds gradientColor below
        // that, e.g. a 40 px font gets the full blend over its first 40 px.
        LinearGradient linearGradient = new LinearGradient(0.f, 0.f,
                0.f, textHeight,
                color, gradcolor, Shader.TileMode.CLAMP);
        textView.getPaint().setShader(linearGradient);
        // A redraw is needed for the new shader to show.
        textView.invalidate();
    }
}
