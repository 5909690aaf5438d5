/*
 * Shows the game-maintenance notice as a web page in a translucent HTML dialog. A JavaScript
 * bridge named "opeNativeApi" lets the page ask whether the notice may be closed, close it, and
 * run actions while the background dim is briefly lifted. The cancelable flag governs the
 * builder's cancelable setting, the close icon over the page and the close icon on the
 * network-error view. OperateInitializer shows this dialog and carries on initialization once it
 * is dismissed.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * 该类实现主要功能：游戏初始化时，若游戏处于维护状态，展示维护提示。
 */
class MaintainDialog extends HtmlDialog {

    /**
     * Read by the bridge, by initView and by onUrlError, so the page and both close icons follow
     * the same rule.
     */
    private final boolean cancelable;
    /**
     * Found and bound on the first load error only, then reused.
     */
    private ImageView netErrorCloseIcon;

    MaintainDialog(Activity activity, String url, String title, boolean cancelable) {
        super(activity,
                url,
                2,
                new AbsDialog.Builder()
                        // 支持 WebView 透明背景
                        .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                        .layout(Res.layout("m4399_ope_maintain_dialog"))
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .title(title)
                        .cancelable(cancelable));

        this.cancelable = cancelable;
        // The bridge and performAction both call getOwnerActivity(), so the owner must be set here
        // before initView runs.
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        // Parent set-up runs before the bridge is attached to alWebView.
        super.initView();
        alWebView.addJsInterface(
                new UserCenterJsInterface(
                        getOwnerActivity(), alWebView, this, "") {
                    // Lets the page script read whether the user may close the notice.
                    @JavascriptInterface
                    public boolean cancelable() {
                        return MaintainDialog.this.cancelable;
                    }

                    // Closes the bridge side first, then the dialog itself, so a dismiss from
                    // either side ends up closing the window.
                    @Override
                    public void dismiss() {
                        super.dismiss();
                        MaintainDialog.this.dismiss();
                    }

                    // Entry point for the page script, routed through the overridden dismiss
                    // above.
                    @JavascriptInterface
                    public void dismissDialog() {
                        dismiss();
                    }

                    @Override
                    @JavascriptInterface
                    public void performAction(String act) {
                        // 执行动作期间暂时取消背景变暗，1 秒后恢复
                        MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dim is cleared on the UI thread before the action starts.
                                MaintainDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        });
                        // The restore below is scheduled once the parent action call returns and
                        // fires 1000 ms later on the main looper, so the dim comes back after one
                        // second whether or not the action has finished.
                        super.performAction(act);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MaintainDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        }, 1000);
                    }
                }, "opeNativeApi");

        // When the notice is not cancelable, the close icon is never shown here, and the dialog
        // closes only through the page bridge.
        if (cancelable) {
            setViewVisible(Res.id("m4399_ope_id_iv_close"), true);
            bindClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // The network-error close icon is bound here and again on the first load error; both
        // listeners simply dismiss.
        bindClick(Res.id("m4399_ope_id_net_error_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        alWebView.setTranslate();
    }

    @Override
    protected void reloadPage() {
        alWebView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        // 手动重新加载页面
        ((WebView) findViewById(Res.id("m4399_native_webview")))
                .reload();
    }

    @Override
    public void onUrlError(String localUrl, final String reason) {
        super.onUrlError(localUrl, reason);

        // The null check keeps the lookup and listener binding to the first error only.
        if (netErrorCloseIcon == null) {
            netErrorCloseIcon = findViewById(Res.id("m4399_ope_id_net_error_iv_close"));
            netErrorCloseIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
        }
        // Hidden only when the notice is not cancelable; otherwise the icon keeps whatever
        // visibility the layout and parent gave it.
        if (!cancelable) {
            netErrorCloseIcon.setVisibility(View.GONE);
        }
    }
}
