/*
 * Shows a captcha dialog and reports exactly one answer to the listener. Cancel yields code 18
 * user cancelled; confirm yields OK with a RetValue made of the model's id, the given uid and the
 * typed text. The picture is loaded from the model's url when the dialog sets up its views.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

/**
 * Asks the user for the captcha the sign-in service wants ({"id", "url" of the picture}).
 */
public class VerifyHandler {
    public void verify(Activity activity, final JSONObject model, final String uid, final AlListener<RetValue> listener) {
        // The dialog is not cancelable, so the listener hears back only through the two buttons.
        new AbsDialog(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_verify_title"))
                .layout(Res.layout("m4399_ope_verify_dialog"))
                .cancelable(false)
                .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onFinished(new AlResult<RetValue>(18, false, Res.string("m4399_ope_account_login_user_cancelled")));
                    }
                })
                .positiveButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is sent as it is, even when empty; nothing checks it
                        // here.
                        EditText input = ((AbsDialog) dialog).findViewById(Res.id("m4399_ope_id_et_captcha"));
                        dialog.dismiss();
                        // optString gives an empty id when the model has no "id".
                        listener.onFinished(new AlResult<>(AlResult.OK,
                                new RetValue(model.optString("id"), uid, input.getText().toString())));
                    }
                })) {
            @Override
            protected void initView() {
                // The picture view loads the model's "url"; a model without it gets an empty url.
                NetworkImageView picture = findViewById(Res.id("m4399_ope_id_niv_captcha"));
                picture.setImageUrl(model.optString("url"));
            }
        }.show();
    }
}
