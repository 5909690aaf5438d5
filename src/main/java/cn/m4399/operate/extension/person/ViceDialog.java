package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.coupon.CouponBaseDialog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A second page beside the user centre (the "vice" window); it talks to native code like the user
 * centre does and closes with it.
 */
public class ViceDialog extends CouponBaseDialog {

    public ViceDialog(Activity activity, String url, boolean closeVisibility) {
        // Starts from an empty builder.
        this(activity, url, new AbsDialog.Builder(), closeVisibility);
    }

    public ViceDialog(Activity activity, String url, AbsDialog.Builder builder, boolean closeVisibility) {
        // The caller's builder gets this layout, width, theme and transition set on it.
        super(activity, url, 2, builder.layout(Res.layout("m4399_ope_uc_vice_dialog"))
                .width(-1)
                .theme(Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog")));
        setRotatable(closeVisibility);
    }

    @Override
    protected void onPrepareWebView() {
        super.onPrepareWebView();
        // Added after the base prepares the web view, under the same name the user centre uses.
        alWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), alWebView, this, ""), "opeNativeApi");
    }
}
