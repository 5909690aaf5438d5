/*
 * Shows the leave-or-stay dialog for the cashier, using texts from the cached VIP info unless that
 * info is marked noInterrupt. Leaving dismisses the dialog and reports AlResult.OK, while staying
 * dismisses it and reports AlResult.BAD.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks whether to leave the cashier, with the pay info's retain texts when it has some. The
 * listener hears OK for leaving, BAD for staying.
 */
public class RechargeRetainHelper {
    public void showRetainDialog(Activity activity, final AlListener<Void> listener) {
        PayInfo.VipInfo info = PaySession.instance().user().vipLevel();
        // When noInterrupt is false, the server's title and message are used; otherwise both come
        // from local strings. Button labels follow their own rule in text.
        boolean own = !info.noInterrupt;
        String title = own ? info.interruptTitle : Res.getString(Res.string("m4399_ope_pay_retain_title"));
        // A server message prefers interruptContent's content and falls back to interruptText when
        // that object is null.
        String message = !own ? Res.getString(Res.string("m4399_ope_pay_retain_message"))
                : info.interruptContent != null ? info.interruptContent.content : info.interruptText;
        new ConfirmDialog(activity, new AbsDialog.Builder().title(title)
                .negativeButton(text(info.firstButton, "m4399_ope_pay_retain_leave"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onFinished(AlResult.OK);
                            }
                        })
                .positiveButton(text(info.secondButton, "m4399_ope_pay_retain_stay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onFinished(AlResult.BAD);
                            }
                        }).cancelable(true), message).show();
    }

    /**
     * The server text is used unless it is null or empty; for example, an empty firstButton shows
     * the local leave label.
     */
    private static String text(String given, String fallback) {
        return TextUtils.isEmpty(given) ? Res.getString(Res.string(fallback)) : given;
    }
}
