/*
 * Runs a payment inside a full-screen web dialog that loads the channel's url and is titled with
 * the order's commodity. Page URLs are matched against fragments: one ends the payment as failed,
 * and another triggers checkPayResult before anything is reported. Closing or pressing back asks
 * for confirmation first, and each of these outcomes reaches the abstract onFinished, which the
 * concrete subclass passes to the channel callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;

class WebPayAction extends BasePayChannel {

    @Override
    protected void launch(FragmentActivity activity, JSONObject channel, AlListener<ChannelResult> cb) {
        String title = channelRequest().order.commodity();
        String url = channel.optString("url");
        new WebPayDialogWrapper(this, activity, title, url, cb).show();
    }

    abstract class WebPayDialog extends HtmlFullScreenDialog {

        public WebPayDialog(Activity activity, String title, String url) {
            super(activity, url, new AbsDialog.Builder()
                    .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                    .title(title));
        }

        @Override
        protected UrlInterceptor[] createUrlInterceptors() {
            // Creating the interceptors also sets the action's status to 2.
            WebPayAction.this.setStatus(2);
            return new UrlInterceptor[]{
                    // Payment failed
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            // Any URL containing pay_info_display counts as failure; this is a
                            // plain substring test anywhere in the URL, query included.
                            return url.contains("pay_info_display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            // Failure is reported with code 3 and the web-pay-failed message, then
                            // the web view is destroyed and the dialog closed.
                            onFinished(new AlResult<Void>(3,
                                    false, Res.string("m4399_ope_pay_impl_web_pay_failed")));
                            alWebView.destruct();
                            dismiss();
                            return true;
                        }
                    },
                    // Success
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            // A URL containing ac=display does not by itself mean success; the
                            // outcome comes from checkPayResult.
                            return url.contains("ac=display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            // Reporting, destroying the web view and dismissing all happen inside
                            // the check's callback, so the dialog stays open until the check
                            // answers.
                            WebPayAction.this.checkPayResult(new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    WebPayDialog.this.onFinished(result);
                                    alWebView.destruct();
                                    dismiss();
                                }
                            });
                            return true;
                        }
                    }
            };
        }

        @Override
        protected void onCloseClicked() {
            // Close and back both lead to the confirmation prompt instead of closing the dialog
            // directly.
            showRetainDialog();
        }

        @Override
        public void onBackPressed() {
            showRetainDialog();
        }

        abstract void onFinished(AlResult<Void> result);

        /**
         * The button labelled confirm sits in the negative slot and abandons the payment. The one
         * labelled cancel sits in the positive slot and only closes the prompt, leaving the
         * payment page open.
         */
        private void showRetainDialog() {
            new ConfirmDialog(getOwnerActivity(),
                    new AbsDialog.Builder().title(Res.string("m4399_ope_pay_impl_web_retain_title"))
                            .negativeButton(Res.string("m4399_action_confirm"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            // Cancellation is reported with code 1 and the
                                            // cancelled message before the payment dialog is
                                            // dismissed.
                                            onFinished(new AlResult<Void>(1, false,
                                                    Res.string("m4399_ope_pay_status_cancelled_details")));
                                            dismiss();
                                        }
                                    })
                            .positiveButton(Res.string("m4399_action_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).cancelable(true),
                    Res.string("m4399_ope_pay_impl_web_retain_message")).show();
        }
    }
}
