/*
 * Two static entry points for a game's phone binding. bindState posts the common parameters with
 * the user's uid and state, then maps the answer to 1 for bound, 0 for not bound, or the request's
 * own code and message on failure. bind shows the bind-phone dialog, seeded with the user's
 * current phone. When the dialog closes, bind reports success for result codes 1 or 2 and -1 for
 * anything else.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/**
 * The game's phone bind: the state (1 bound, 0 not, else the failure's code) and the bind page
 * (1 bound, 2 changed, -1 closed).
 */
public class PhoneBindManager {
    private static final String STATE_URL = "https://m.4399api.com/openapiv2/user-phoneState.html";

    public static void bindState(final OpeResultListener listener) {
        UserModel user = SdkProvider.getInstance().getUser();
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("uid", user.uid);
        params.put("state", user.state);
        Request.post().api(STATE_URL).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Both a successful transport and a server code of 200 are required; otherwise the
                // request's code and message pass through unchanged.
                if (result.success() && result.code() == 200) {
                    boolean bound = result.data().json().optBoolean("bound");
                    listener.onResult(bound ? 1 : 0, Res.getString(Res.string(bound
                            ? "m4399_ope_bind_phone_state_bound" : "m4399_ope_bind_phone_state_unbound")));
                } else {
                    listener.onResult(result.code(), result.message());
                }
            }
        });
    }

    public static void bind(Activity activity, final OpeResultListener listener) {
        // The shared source value is set before the dialog is created.
        BindPhoneKeys.source = Res.string("m4399_ope_bind_phone_source_api");
        final BindPhoneDialog dialog = new BindPhoneDialog(activity, SdkProvider.getInstance().getUser().phone, "", true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The outcome is read only on dismiss, so any way of closing the dialog answers
                // the listener, and bind statistics are reported only for codes 1 and 2.
                if (dialog.resultCode == 1 || dialog.resultCode == 2) {
                    BindPhoneStats.reportBindPhoneSuccess();
                    listener.onResult(dialog.resultCode, Res.getString(Res.string("m4399_ope_bind_phone_success")));
                } else {
                    listener.onResult(-1, Res.getString(Res.string("m4399_ope_bind_phone_cancelled")));
                }
            }
        });
        dialog.show();
    }
}
