/*
 * Sets the bind source to the login text, opens a BindPhoneDialog and answers the listener when
 * the dialog is dismissed. Result codes 1 and 2 count as bound: they report a bind success to the
 * stats and answer OK. Any other code answers code 18 with the user-cancelled message.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.BindPhoneKeys;
import cn.m4399.operate.BindPhoneStats;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * The phone bind a login asks for when the server does not let it be skipped: only a bound phone
 * answers OK (code 0).
 */
class LoginBindPhone {
    static void show(Activity activity, final AlListener<Void> listener) {
        BindPhoneKeys.source = Res.string("m4399_ope_bind_phone_source_login");
        final BindPhoneDialog dialog = new BindPhoneDialog(activity, "", "", false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // resultCode is read only at dismissal, so whatever value the dialog holds when it
                // closes decides the answer.
                if (dialog.resultCode == 1 || dialog.resultCode == 2) {
                    BindPhoneStats.reportBindPhoneSuccess();
                    listener.onFinished(AlResult.OK);
                } else {
                    listener.onFinished(new AlResult<Void>(18, false, Res.string("m4399_ope_account_login_user_cancelled")));
                }
            }
        });
        dialog.show();
    }
}
