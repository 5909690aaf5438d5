/*
 * Full-width web dialog for a user's coupon list. It exposes a user-center bridge as opeNativeApi
 * and lets page load progress drive the close button. On each window focus change it sends the
 * cached coupon state to the page, with this user's uid prefixes removed.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

public class CouponListDialog extends CouponBaseDialog {
    private final String userId;

    public CouponListDialog(Activity host, String url, boolean rotatable, String userId, boolean translucent) {
        // Open type 2; the translucent flag picks the theme, and rotation tracking follows the
        // constructor argument.
        super(host, url, 2,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(-1)
                        .cancelable(true)
                        .theme(translucent ?
                                Res.style("m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                                : Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
        );
        this.userId = userId;
        setRotatable(rotatable);
    }

    @Override
    protected void onPrepareWebView() {
        super.onPrepareWebView();

        alWebView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), alWebView, this, userId), "opeNativeApi");

        alWebView.setWebChromeClient(new ProgressChromeClient(this, alWebView));

        CircleProgressController.apply(findViewById(Res.id("m4399_ope_id_iv_cpb")),
                Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every "<uid>-" is removed from the cached JSON text, so for uid 123 the text {"123-8":1}
        // becomes {"8":1}. replaceAll reads the pattern as a regular expression.
        String couponsIds = SdkProvider.getInstance().cache().json().toString().
                replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        if (alWebView != null) {
            alWebView.invokeJsMethod("opeApi.couponRenderStatus", couponsIds);
        }
        
        super.onWindowFocusChanged(hasFocus);
    }

    private static class ProgressChromeClient extends AlWebView.BaseWebChromeClient {
        private final Dialog progressDialog;

        public ProgressChromeClient(Dialog progressDialog, AlWebView alWebView) {
            super(alWebView);
            this.progressDialog = progressDialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Every progress update is passed on, so the close button's visibility can follow
            // loading.
            WindowLayoutHelper.setCloseButtonVisibility(progressDialog, newProgress);
        }
    }
}
