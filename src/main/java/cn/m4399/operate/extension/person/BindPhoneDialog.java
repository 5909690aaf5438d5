/*
 * Shows a non-cancelable form that sends an SMS code to the typed phone and then binds the phone
 * with that code, each through a POST built by post. Both requests carry the common params plus
 * the user's uid, the user's state and the phone field read at click time; the bind request also
 * adds the code. Only a bind reply that succeeds with code 200 sets resultCode, stores the number
 * on the user model and closes the form. Any other reply just toasts its message and leaves the
 * form open. Callers read resultCode once the dialog is gone.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.BindPhoneKeys;
import cn.m4399.operate.BindPhoneStats;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/**
 * Binds a phone to the user with an SMS code. resultCode: 1 bound, 2 changed the bound phone
 * (one was given), 0 closed or skipped.
 */
public class BindPhoneDialog extends AbsDialog {
    private static final String CODE_URL = "https://m.4399api.com/openapiv2/user-sendCode.html";
    private static final String BIND_URL = "https://m.4399api.com/openapiv2/user-bindPhone.html";
    public int resultCode;
    private final String phone;
    private final String tip;
    private final boolean skippable;

    public BindPhoneDialog(Activity activity, String phone, String tip, boolean skippable) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_bind_phone_dialog")).cancelable(false));
        this.phone = phone;
        this.tip = tip;
        this.skippable = skippable;
        // Writes a static field shared by all instances, so the dialog constructed last decides
        // its value.
        BindPhoneKeys.functionState = Res.string(skippable ? "m4399_ope_bind_phone_optional" : "m4399_ope_bind_phone_forced");
    }

    @Override
    protected void initView() {
        // With no phone given the bind title is shown; otherwise the change title is shown.
        setTitle(Res.string(TextUtils.isEmpty(phone) ? "m4399_ope_bind_phone_title" : "m4399_ope_bind_phone_change_title"));
        if (!TextUtils.isEmpty(tip)) {
            setViewText(Res.id("m4399_ope_id_tv_bind_tip"), tip);
        }
        setViewVisible(Res.id("m4399_ope_id_tv_skip"), skippable);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        // Close and skip both only dismiss, so resultCode stays at its default of 0.
        bindClick(Res.id("m4399_ope_id_iv_close"), close);
        bindClick(Res.id("m4399_ope_id_tv_skip"), close);
        bindClick(Res.id("m4399_ope_id_tv_send_code"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(CODE_URL, null);
            }
        });
        bindClick(Res.id("m4399_ope_id_btn_bind"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post(BIND_URL, text("m4399_ope_id_et_code"));
            }
        });
    }

    @Override
    protected void onShow() {
        BindPhoneStats.reportBindPhoneExposure();
    }

    private String text(String id) {
        return ((EditText) findViewById(Res.id(id))).getText().toString();
    }

    private void post(final String url, String code) {
        final String number = text("m4399_ope_id_et_phone");
        final UserModel user = SdkProvider.getInstance().getUser();
        HashMap<String, String> params = SdkProvider.getInstance().commonParams();
        params.put("uid", user.uid);
        params.put("state", user.state);
        params.put("phone", number);
        if (code != null) {
            params.put("code", code);
        }
        Request.post().api(url).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                ActivityExt.toast(result.message());
                // The URL check keeps a successful send-code reply from closing the form. Example:
                // with phone empty a bind answered with 200 sets resultCode to 1; with a phone
                // given it sets 2.
                if (url.equals(BIND_URL) && result.success() && result.code() == 200) {
                    resultCode = TextUtils.isEmpty(phone) ? 1 : 2;
                    // The user model keeps the number exactly as it was typed.
                    user.phone = number;
                    dismiss();
                }
            }
        });
    }
}
