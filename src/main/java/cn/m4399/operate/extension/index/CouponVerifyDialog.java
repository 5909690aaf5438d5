/*
 * Builds a confirm dialog whose only action opens a verification page and reports back when that
 * page goes away. The cancel button and cancelling with back exist only when closeVisible is true,
 * so hiding close makes the positive button the only way out. The listener is told once the opened
 * page is dismissed, however it closes. It learns only that the page ended, not whether
 * verification succeeded.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Tells the user a coupon needs a verified (phone-bound) account; its button opens the page that
 * verifies it, and when that page closes the listener is told.
 */
public class CouponVerifyDialog extends ConfirmDialog {

    public CouponVerifyDialog(final Activity activity, String title, String content, String buttonName,
                              final String buttonUrl, boolean closeVisible, final AlListener<Void> onVerified) {
        super(activity, new AbsDialog.Builder().title(title).cancelable(closeVisible)
                .negativeButton(closeVisible ? Res.getString(Res.string("m4399_action_cancel")) : null, null)
                .positiveButton(buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An empty URL only closes this dialog, and onVerified is then not called.
                        if (TextUtils.isEmpty(buttonUrl)) {
                            return;
                        }
                        // The signed-in user's uid is read at click time, not when the dialog is
                        // built.
                        CouponListDialog page = new CouponListDialog(activity, buttonUrl, false,
                                SdkProvider.getInstance().getUser().uid, true);
                        page.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                onVerified.onFinished(AlResult.OK);
                            }
                        });
                        page.show();
                    }
                }), content);
    }
}
